/*
 * Holds one row of the encryptedkeys table as DataSource fills it, with the key bytes kept as
 * single-line Base64 text and a day-first display form of the creation date.
 */
package com.elrilix.evidianauthenticator.models.db;

import android.content.res.Resources;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EncryptedKey {
    public long id;
    public String usage;
    public String userid;
    public String bData;
    public Date creationDate; //local sqlite format should be "yyyy-MM-dd HH:mm:ss"
    public String creationDateFormatted;

    public EncryptedKey() {
        this.id = -1;
        this.usage = "";
        this.userid = "";
        this.bData = "";
        this.creationDate = new Date();
        this.creationDateFormatted = "";
    }

    /**
     * NO_WRAP keeps the Base64 text free of line breaks, so it is stored as one bdata value.
     */
    public EncryptedKey(String userid, byte[] bData, String usage) {
        this.id = -1;
        this.bData = Base64.encodeToString(bData, Base64.NO_WRAP);
        this.userid = userid;
        this.usage = usage;
        this.creationDate = new Date();
        this.creationDateFormatted = "";
    }

    /**
     * Only creationDateFormatted changes, formatted from creationDate as "dd-MM-yyyy". re is not
     * used, and a null date keeps the previous text.
     */
    public void finalizeEncryptedKey(Resources re) {
        SimpleDateFormat localDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        if (creationDate != null) {
            this.creationDateFormatted = localDateFormat.format(creationDate);
        }

    }

}
