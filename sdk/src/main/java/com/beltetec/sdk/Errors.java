package com.beltetec.sdk;

/**
 * The description of the error
 */
public enum Errors {
    /**
     * The num field repeats the numeric part of the constant name; the 3xxxx and 4xxxx pairs share
     * a name and message and differ only in code.
     */
    E10001(10001,"CAMERA_SWITCH_ERROR",
            "no camera to switch"),
    E30001(30001,"INTERNAL_ERROR",
            "something wrong with your network , please try late"),
    E30006(30006,"FILE_ERROR",
            "something wrong with your file,please check this file"),
    E40001(40001,"INTERNAL_ERROR",
            "something wrong with your network , please try late"),
    E40006(40006,"FILE_ERROR",
            "something wrong with your file,please check this file"),
    /**
     * The 10mb limit is stated only in this message; it is not enforced here.
     */
    E40007(40007,"FILE_SIZE_ERROR",
            "your file size is bigger than the limit(10mb)"),
    E50000(50000,"JSON_PARSE_ERROR",
            "json error");

    // the code of the error
    public int num = 0;
    // the name of the error
    public String name = "";
    // the message of the error
    public String message = "";

    Errors(int num,String name,String message) {
        this.num = num;
        this.name = name;
        this.message = message;
    }

}
