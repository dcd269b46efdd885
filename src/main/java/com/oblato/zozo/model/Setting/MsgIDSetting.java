/*
 * Stores one long per key value, each in its own small binary file under the app's cache config
 * path, named msgid_<n>.set after the key. Both methods build the name the same way, so a value
 * saved for a key is read back with that key.
 */
package com.oblato.zozo.model.Setting;

import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.model.Login;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MsgIDSetting
{
    /**
     * Returns 0 when the file is missing or holds fewer than eight bytes: readLong then throws,
     * and the exception is only printed.
     */
    public static long readSavedMsgID(long gk)
    {                
        long msgid = 0;
        String idfile = String.format("msgid_%d.set", gk);
        DataInputStream is;
        try
        {
            ZozoApp ymapp = ZozoApp.getInstance();
            is = new DataInputStream(new FileInputStream(ymapp.getCacheConfigPath() + idfile));
            try
            {
                msgid = is.readLong();
            }
            finally
            {
                is.close();
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return msgid;
    }

    public static void saveSettingMsgID(long msgid, long gk)
    {
        // A zero key is swapped for the current login's globalkey before the name is built.
        // readSavedMsgID does no such swap, so reading with 0 looks up msgid_0.set.
        if (gk == 0)
        {
            Login llogin = Login.instance();
            gk = llogin.globalkey;
        }
        
        String idfile = String.format("msgid_%d.set", gk);
        DataOutputStream out;
        
        try
        {
            ZozoApp ymapp = ZozoApp.getInstance();
            out = new DataOutputStream(new FileOutputStream(ymapp.getCacheConfigPath() + idfile));
            // writeLong writes eight big-endian bytes, the layout readLong expects.
            out.writeLong(msgid);
            out.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
