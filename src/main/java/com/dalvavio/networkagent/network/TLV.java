/*
 * Encodes and decodes one protocol record: a type byte holding the AA_COMM_MESS ordinal, a
 * two-byte big-endian length, then the UTF-8 value and a zero byte. The length counts the value
 * bytes plus that terminator, so a record with no value has length 1.
 */
package com.dalvavio.networkagent.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;

class TLV {

  ////////////
  // Data //
  //////////

  private final static String LOG_TAG = "com.dalvavio.networkagent.network.TLV";

  private Protocol.AA_COMM_MESS mType;
  private int mLength;
  private String mValue;


  TLV(Protocol.AA_COMM_MESS type) {
    mType = type;
    // Length 1 covers only the terminator, so serialize emits four bytes.
    mLength = 1;
    mValue = null;
  }//TLV

  TLV(Protocol.AA_COMM_MESS type, @NonNull String value) {
    byte[] utf8Value;
    mType = type;

    try {
      utf8Value = value.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException uee) {
      // Length 0 marks the record invalid: isValidTLV returns false and mValue stays null.
      mLength = 0;
      return;
    }

    // Counts encoded bytes, not chars, plus the terminator: "é" is 2 bytes, so the length is 3.
    mLength = utf8Value.length + 1;
    mValue = value;
  }//TLV

  boolean isValidTLV() {
    return mLength != 0;
  }//isValid

  Protocol.AA_COMM_MESS getType() {
    return mType;
  }//getType

  String getValue() {
    return mValue;
  }//getValue

  byte[] serialize() {
    byte[] result = new byte[mLength + 3];
    byte[] utf8Value;

    result[0] = (byte) mType.ordinal();
    result[1] = (byte) (mLength >> 8);
    result[2] = (byte) (mLength & 0xFF);

    if (mValue == null) {
      result[3] = 0;
      return result;
    }

    try {
      utf8Value = mValue.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException uee) {
      return result;
    }

    int count = 3;
    for (byte b : utf8Value) {
      result[count++] = b;
    }
    result[count++] = 0;

    return result;
  }//serialize

  @Nullable
  static TLV deserialize(@NonNull byte[] data) {
    TLV tlv;
    byte[] value;

    if (data.length < 4) {
      return null;
    }

    int typeIndex = data[0] & 0xFF;
    // Only bytes 0 to 27 name a message type; higher codes return null.
    if (typeIndex > Protocol.AA_COMM_MESS.values().length - 1) {
      return null;
    }

    Protocol.AA_COMM_MESS messType = Protocol.AA_COMM_MESS.values()[typeIndex];
    tlv = new TLV(messType);

    tlv.mLength = (data[1] & 0xFF);
    tlv.mLength <<= 8;
    tlv.mLength |= (data[2] & 0xFF);

    // The declared length must fit in the bytes after the header, and its last byte must be the
    // zero terminator; any bytes after it are ignored.
    if (tlv.mLength < 1 || tlv.mLength > (data.length - 3)) {
      return null;
    }
    if (data[tlv.mLength + 2] != 0) {
      return null;
    }

    if (tlv.mLength == 1) {
      tlv.mValue = "";
      return tlv;
    }

    value = new byte[tlv.mLength - 1];
    int count = 0;
    for (int i = 3; i < tlv.mLength - 1 + 3; ++i) {
      value[count++] = data[i];
    }

    try {
      tlv.mValue = new String(value, "UTF-8");
    } catch (Exception e) {
      return null;
    }

    return tlv;
  }//deserialize

}//TLV
