package com.calnera.fcs.fcs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Parallel lists: the charset names of the x-MxEncoding header and their Java encoding names.
 * A name not in the list is used as it is.
 */
public class EncodingTable
{
    public static final List<String> CHARACTER_SETS = Collections.unmodifiableList(Arrays.asList(
        "UTF-8", "utf-8", "ISO-8859-1", "iso-8859-1", "US-ASCII", "Shift_JIS", "shift_jis", "EUC-JP", "euc-jp",
        "ISO-2022-JP", "GB2312", "gb2312", "Big5", "big5", "EUC-KR", "euc-kr", "KOI8-R", "windows-1252", "windows-1250",
        "windows-1251", "windows-31j"));
    public static final List<String> JAVA_ENCODINGS = Collections.unmodifiableList(Arrays.asList(
        "UTF8", "UTF8", "ISO8859_1", "ISO8859_1", "ASCII", "SJIS", "SJIS", "EUC_JP", "EUC_JP",
        "ISO2022JP", "EUC_CN", "EUC_CN", "Big5", "Big5", "EUC_KR", "EUC_KR", "KOI8_R", "Cp1252", "Cp1250",
        "Cp1251", "MS932"));
}
