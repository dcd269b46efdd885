/*
 * Provides file-backed persistence shared by the settings classes. A subclass supplies toJson,
 * fromJson, initDefault, checkDataValid and onLoadFaileInit, and this class moves the text between
 * those methods and the file. loadFromFile reads the whole file and hands it to docodeString,
 * which parses it and calls fromJson. It then asks checkDataValid, and falls back to
 * onLoadFaileInit on a missing file, a read error or rejected data. saveToFile goes the other way
 * through toJson, and two static helpers read and write raw strings with the same file handling.
 */
package com.oblato.zozo.model.Setting;

import com.oblato.zozo.interf.LocalFileCache;
import com.oblato.zozo.interf.Object2Json;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseSetting implements Object2Json, LocalFileCache
{
    /**
     * Returns true once the file was read, even when parsing failed or checkDataValid rejected the
     * data and defaults were applied. It returns false only when the file is absent or reading
     * threw; onLoadFaileInit has already run in that case.
     */
    public boolean loadFromFile(String path)
    {
        File f = new File(path);
        if (f.exists())
        {
            FileInputStream is;
            try
            {
                is = new FileInputStream(f);
                // No charset is given, so text is decoded with the platform default, the same
                // charset the PrintStream in saveToFile uses to encode.
                InputStreamReader input = new InputStreamReader(is);
                BufferedReader bf = new BufferedReader(input);
                
                String text = "";
                String line;
                try
                {
                    // readLine drops line terminators and the lines are joined with nothing
                    // between them. This matches saveToFile, which writes the JSON as a single
                    // line.
                    while ((line = bf.readLine()) != null)
                    {
                        text += line;
                    }
                }
                finally
                {
                    bf.close();
                    input.close();
                    is.close();
                }
                
                docodeString(text);
                
                if (!checkDataValid())
                {
                    onLoadFaileInit(path);
                }
                
                return true;
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();

                onLoadFaileInit(path);
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();

                onLoadFaileInit(path);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                onLoadFaileInit(path);
            }
        }
        else
        {
            onLoadFaileInit(path);
        }

        return false;
    }
    
    /**
     * Errors are printed and swallowed, so callers get no signal that the save failed.
     */
    public void saveToFile(String path)
    {
        try
        {
            // A subclass must override toJson, because the base version returns null.
            JSONObject jo = toJson();
            String result = jo.toString();
            
            File file = new File(path);
            // Opening the stream truncates any existing file, so the file is replaced whole rather
            // than merged.
            FileOutputStream fos = new FileOutputStream(file);
            PrintStream ps = new PrintStream(fos);
            ps.print(result);
            ps.close();
            fos.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        } catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    public void initDefault()
    {
    }
    
    protected void docodeString(String result)
    {
        // Null or empty text leaves every field untouched, and a parse error is only printed.
        // Control then still reaches checkDataValid in loadFromFile.
        if (result != null && result.length() != 0)
        {
            try
            {
                JSONObject jo = new JSONObject(result);
                fromJson(jo);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }                
        }
    }

    public void fromJson(JSONObject jsonObject) throws JSONException
    {
    }

    public JSONObject toJson() throws JSONException
    {
        return null;
    }
    
    /**
     * Called after each successful read; returning false routes the load to onLoadFaileInit.
     */
    protected boolean checkDataValid()
    {
        return true;
    }
    
    /**
     * The default only resets fields in memory. AppSetting and HYTJSetting override it to also
     * save the defaults, and TweetLikeMgr overrides it to do nothing.
     */
    protected void onLoadFaileInit(String path)
    {
        initDefault();
    }
    
    /**
     * Returns the file's text with line breaks removed, or an empty string when the file is absent
     * or reading fails, so an empty file and a missing one look the same to the caller.
     */
    public static String commonSettingRead(String path)
    {
        File f = new File(path);
        String content = "";
        if (f.exists())
        {
            FileInputStream is;
            try
            {
                is = new FileInputStream(f);
                InputStreamReader input = new InputStreamReader(is);
                BufferedReader bf = new BufferedReader(input);
                
                String text = "";
                String line;
                try
                {
                    while ((line = bf.readLine()) != null)
                    {
                        text += line;
                    }
                }
                finally
                {
                    bf.close();
                    input.close();
                    is.close();
                }
                
                content = text;
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return content;
    }
    
    /**
     * Writes content as-is and truncates any existing file. Failures are printed only.
     */
    public static void commonSettingWrite(String path, String content)
    {
        FileOutputStream fos = null;
        try
        {
            File file = new File(path);
            fos = new FileOutputStream(file);
            PrintStream ps = new PrintStream(fos);
            ps.print(content);
            ps.close();
            fos.close();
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
