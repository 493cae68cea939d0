package com.google.zxing.client.android.encode;

public final class Contents {

  private Contents() {}

  /**
   * When barcode type is text
   */
  public static final class Type {

    private Type() {}

    public static final String TEXT = "TEXT_TYPE";

  }

}
