/*
 * Checks the byte layout of TLV and of Protocol's fixed commands. Each message is one type byte
 * (the enum ordinal) and a two-byte big-endian length that counts the UTF-8 value plus a closing
 * 0. The value bytes and that 0 follow. deserialize must reverse serialize and give null for input
 * that breaks this layout.
 */
package com.dalvavio.networkagent.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalvavio.networkagent.network.Protocol.AA_COMM_MESS;

import org.junit.Test;

public class TLVTest {

  @Test
  public void serializeWritesTypeLengthValueAndTerminator() {
    // "ab" has two bytes, so the length is 3: type 12, 0, 3, 'a', 'b', 0.
    assertArrayEquals(new byte[] {12, 0, 3, 'a', 'b', 0}, new TLV(AA_COMM_MESS.AA_MESS_USERNAME, "ab").serialize());
    assertArrayEquals(new byte[] {8, 0, 1, 0}, Protocol.getCommandPong());
    assertArrayEquals(new byte[] {17, 0, 2, '5', 0}, Protocol.getCommandClient());
    // Authenticate is a USERNAME message followed by a PASSWORD message, each with its own closing
    // 0.
    assertArrayEquals(new byte[] {12, 0, 4, 'b', 'o', 'b', 0, 13, 0, 3, 'p', 'w', 0},
        Protocol.getCommandAuthenticate("bob", "pw"));
    byte[] longValue = new TLV(AA_COMM_MESS.AA_MESS_IP, new String(new char[300]).replace('\0', 'x')).serialize();
    // 300 bytes plus the 0 make 301 = 1 × 256 + 45, so the high length byte is 1 and the low one
    // 45.
    assertEquals(1, longValue[1]);
    assertEquals(301 - 256, longValue[2]);
  }

  @Test
  public void deserializeReadsWhatSerializeWritesAndRefusesTheRest() {
    TLV tlv = TLV.deserialize(new TLV(AA_COMM_MESS.AA_MESS_ACCEPT, "héllo").serialize());
    assertEquals(AA_COMM_MESS.AA_MESS_ACCEPT, tlv.getType());
    // é takes two UTF-8 bytes, so this round trip checks the length counts bytes, not characters.
    assertEquals("héllo", tlv.getValue());
    // bytes past the length, like the byte that follows each message, are ignored
    assertEquals("", TLV.deserialize(new byte[] {7, 0, 1, 0, '\n'}).getValue());

    // A length of 1 with no byte after it is too short.
    assertNull(TLV.deserialize(new byte[] {7, 0, 1}));
    assertNull(TLV.deserialize(new byte[] {(byte) AA_COMM_MESS.values().length, 0, 1, 0}));
    // A zero length cannot hold the closing 0; a length past the end, or a last byte other than 0,
    // is refused too.
    assertNull(TLV.deserialize(new byte[] {7, 0, 0, 0}));
    assertNull(TLV.deserialize(new byte[] {7, 0, 3, 'a', 0}));
    assertNull(TLV.deserialize(new byte[] {7, 0, 2, 'a', 'b'}));
  }
}
