// Stand-in for the Kingdee Cosmic platform: the stored value of a multilingual field (one text for every language).
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String value) {
        super(value);
    }

    public String getLocaleValue_en() {
        return getLocaleValue();
    }

    public String getLocaleValue_zh_CN() {
        return getLocaleValue();
    }
}
