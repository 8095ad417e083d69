// Stand-in for the Kingdee Cosmic platform: the languages of a user session.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}
