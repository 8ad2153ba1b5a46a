package com.elrilix.evidianauthenticator.nfc;

/**
 * A registered NFC tag: the name shown to the user and the tag identity string built by
 * NFCUtil.getNFCGlobalID.
 */
public class NFCrecord {

    private String name;
    private final String nfcid;

    public NFCrecord(String name, String nfcid) {
        this.name = name;
        this.nfcid = nfcid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNFCid() {
        return nfcid;
    }
}
