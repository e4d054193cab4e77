// Stand-in for the maker's core SDK, which can't be had: the download description the survey screen fills in.
package com.vimedia.core.kinetic.web;

public class Defender {
    public int notiType;
    public int openType;
    public int installType;
    public int needParam;
    public String title;
    public String linkUrl;
}
