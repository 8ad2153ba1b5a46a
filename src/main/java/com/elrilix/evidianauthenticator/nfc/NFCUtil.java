/*
 * Provides NFC helpers: checking for an adapter and whether it is on, turning a scanned tag into
 * an identifier string, and keeping up to three named tag records in shared preferences. Slots 0
 * to 2 are stored under key suffixes 1 to 3. Saving null clears a slot, and loading treats empty
 * strings as absent. isNFCRequired and checkNFCid read every slot back through
 * loadNFCrecordPrefIds.
 */
package com.elrilix.evidianauthenticator.nfc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.util.Log;

import java.util.ArrayList;

public class NFCUtil {

    /**
     * check if the phone have NFC reader
     */

    public static boolean hasNFC(Context context) {

        NfcManager nfcMan = (NfcManager) context.getSystemService(Context.NFC_SERVICE);

        NfcAdapter nfcAdapter = nfcMan.getDefaultAdapter();

        if (nfcAdapter == null) {
            Log.d("AUTHENTICATOR","No NFC Reader found");
            return false;
        } else {
            Log.d("AUTHENTICATOR","NFC Reader found");
            return true;
        }

    }

    /**
     * check if the phone have NFC reader and is activated
     */

    public static boolean isNFCEnabled(Context context) {
        NfcManager nfcMan = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcMan.getDefaultAdapter();

        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            Log.d("AUTHENTICATOR", "NFC Reader found and activated");
            return true;
        } else {
            Log.d("AUTHENTICATOR","NFC Reader not found or not activated");
            return false;
        }
    }


    /**
     * Encodes each byte as two uppercase hex digits, high nibble first, and masking with 0xff maps
     * negative bytes to 0 to 255. For example, {0x0A, (byte)0xFF} gives "0AFF", and an empty array
     * gives an empty string.
     */
    public static String ByteArrayToHexString(byte [] inarray) {

        int i, j, in;
        String [] hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
        String out= "";

        for(j = 0 ; j < inarray.length ; ++j)
        {
            in = (int) inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }

    /**
     * load from preference
     *
     */

    public static NFCrecord loadNFCRecordPref(SharedPreferences sharedPref,int i) {
        // Slot i maps to key suffix i+1, so slot 0 reads prefNFCRecordName1 and
        // prefNFCRecordNFCid1; slots outside 0 to 2 yield null.
        if (i>2 || i<0) {
            return null;
        }

        int index=i+1;
        String name=sharedPref.getString("prefNFCRecordName"+index, null);
        // A missing or empty name or id means the slot is empty, which is how a slot cleared by
        // saveNFCRecordPref reads back.
        if (name==null || name.equals("")) return null;

        String nfcid=sharedPref.getString("prefNFCRecordNFCid"+index, null);
        if (nfcid==null || nfcid.equals("")) return null;

        return new NFCrecord(name,nfcid);
    }

    /**
     * save to preference
     *
     */

    public static void saveNFCRecordPref(SharedPreferences sharedPref,int i, NFCrecord nfcr) {
        if (i<0 || i>2) {
            return;
        }
        int index=i+1;

        SharedPreferences.Editor editor = sharedPref.edit();

        // Clearing writes empty strings instead of removing the keys, and loadNFCRecordPref treats
        // both the same way.
        if (nfcr==null) {
            editor.putString("prefNFCRecordName" + index, "");
            editor.putString("prefNFCRecordNFCid" + index, "");
            editor.commit();
        } else {
            editor.putString("prefNFCRecordName" + index, nfcr.getName());
            editor.putString("prefNFCRecordNFCid" + index, nfcr.getNFCid());
            editor.commit();
        }

    }

    /**
           load nfc records
     */

    public static ArrayList<NFCrecord> loadNFCrecordPrefIds(SharedPreferences sharedPref)
    {
        // Empty slots are skipped, so list positions need not match slot numbers: if only slot 2
        // is filled, its record sits at index 0.
        ArrayList<NFCrecord> NFCrecords = new ArrayList<>();
        for (int i=0;i<3;i++) {
            NFCrecord r=loadNFCRecordPref(sharedPref,i);
            if (r!=null) NFCrecords.add(r);
        }
        return NFCrecords;
    }

    /**
     * check if we require NFC
     *
     */

    public static boolean isNFCRequired(SharedPreferences sharedPref) {
        boolean isnfc = sharedPref.getBoolean("prefNFC", false); //user requested NFC support

        Log.d("AUTHENTICATOR","isNFCRequired : isnfc="+isnfc);

        // NFC is required only when the user switched it on and at least one record is stored.
        if (isnfc) {
            ArrayList<NFCrecord> NFCrecords = loadNFCrecordPrefIds(sharedPref);  // we have NFC devices to check against ?

            Log.d("AUTHENTICATOR", "isNFCRequired : NFCrecords size=" + NFCrecords.size());

            if (NFCrecords.size() != 0) {

                Log.d("AUTHENTICATOR", "isNFCRequired NFC Identification required , num devices=" + NFCrecords.size());

                return true; // we support NFC and we have NFC tag to check against
            }
        }

        return false;
    }

    /**
     * use the android generated NFC identifier
     *
     */

    public static String getNFCGlobalID(Tag tag, Intent intent) {

        String nfcgid="";

        Ndef.get(tag);
        String techlist[]=tag.getTechList();

        String tech="";

        // Builds a comma-joined, uppercased list of tech names without the package prefix, so NfcA
        // and Ndef give "NFCA,NDEF".
        for (int i=0;i<techlist.length;i++) {
            Log.d("AUTHENTICATOR","TAG techno supported="+techlist[i]);
            tech+=techlist[i].replace("android.nfc.tech.","").toUpperCase();
            if (i< techlist.length-1) tech+=",";
        }

        Log.d("AUTHENTICATOR","TAG techno sum="+tech);

        // With an ID extra the result is the tech list, a comma, then the hex ID, such as
        // "NFCA,NDEF,04A1"; without one the method returns an empty string.
        if (intent.getByteArrayExtra(NfcAdapter.EXTRA_ID) != null) {
            Log.d("AUTHENTICATOR", "TAG ID = " + ByteArrayToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)));
            nfcgid=tech+","+ByteArrayToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
        }

        Log.d("AUTHENTICATOR", "Global TAG ID = " + nfcgid);

        return nfcgid;
    }

    public static boolean checkNFCid(String id, SharedPreferences sharedPref) {
        ArrayList<NFCrecord> NFCrecords = loadNFCrecordPrefIds(sharedPref);

        for (int i=0;i<NFCrecords.size();i++)  {
            // Each stored id is compared exactly and case-sensitively, so a scanned id matches
            // only when it was built in the same format.
            if (NFCrecords.get(i).getNFCid().equals(id)) {
                 return true;
            }
        }
        return false;
    }
}
