/*
 * Parses and holds a verification record made of one PersonV and two ComV parts. The top-level
 * fromJson reads three int flags and hands each nested JSON object, when present, to the matching
 * part's fromJson. That part fills its scalar fields from keys and turns two comma-separated
 * strings into a list of Cert entries paired by position. The copy methods take over another
 * instance's references rather than cloning them, so copied parts share state.
 */
package com.oblato.zozo.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShifuV {
    /**
     * NOTV, VOK and VING are the small values 0, 1 and 2. The E-prefixed codes from 4 to 524288
     * each double the previous one, so they are distinct bits that can be OR-ed into one int and
     * tested with a bitwise AND.
     */
    public static final int VSTATE_NOTV = 0;
    public static final int VSTATE_VOK      = 1;
    public static final int VSTATE_VING     = 2;

    public static final int VSTATE_ENAME    = 4;
    public static final int VSTATE_EID      = 8;
    public static final int VSTATE_EIDBK    = 16;
    public static final int VSTATE_EGZDW    = 32;
    public static final int VSTATE_EHYJY    = 64;
    public static final int VSTATE_EFWLX    = 128;
    public static final int VSTATE_ECLSJ    = 256;
    public static final int VSTATE_EQYGM    = 512;
    public static final int VSTATE_EZCZJ    = 1024;
    public static final int VSTATE_ELXR     = 2048;
    public static final int VSTATE_ELXDH    = 4096;
    public static final int VSTATE_EBGDZ    = 8192;
    public static final int VSTATE_ECERT1    = 16384;
    public static final int VSTATE_ECERT2    = 32768;
    public static final int VSTATE_ECERT3    = 65536;
    public static final int VSTATE_ECERT4    = 131072;
    public static final int VSTATE_ECERT5    = 262144;
    public static final int VSTATE_ECERT6    = 524288;

    public static class Cert{
        public String name = "";
        public String path = "";
        public String serverurl = "";
    }

    /**
     * Like Cert, with a second path and server URL pair; PersonV.fromJson fills fmserverurl from
     * the idbkurl key.
     */
    public static class IDCert{
        public String name = "";
        public String path = "";
        public String fmpath = "";
        public String serverurl = "";
        public String fmserverurl = "";
    }

    public static class ComV {
        public Cert idCert = new Cert();
        public List<Cert> certs = new ArrayList<Cert>();
        public int scale;
        public int money;
        public long time;
        public String contact = "";
        public String telephone = "";
        public String office = "";
        public String memo = "";
        public String service = "";

        /**
         * idCert and certs are assigned by reference, so both objects then share one Cert and one
         * list, and a later fromJson on either changes the other's too. A null cv leaves this
         * object unchanged.
         */
        public void fromComV(ComV cv) {
            if (null != cv) {
                idCert = cv.idCert;
                time = cv.time;
                scale = cv.scale;
                money = cv.money;
                contact = cv.contact;
                telephone = cv.telephone;
                office = cv.office;
                memo = cv.memo;
                service = cv.service;
                certs = cv.certs;
            }
        }

        /**
         * Every scalar field is overwritten: org.json's opt getters give an empty string for a
         * missing string key and 0 for a missing number, so absent keys reset fields. Only name
         * and serverurl of idCert are written, from truename and yyzz.
         */
        public void fromJson(JSONObject json) {
            if (null != json) {
                idCert.name = json.optString("truename");
                idCert.serverurl = json.optString("yyzz");
                time = json.optLong("time");
                scale = json.optInt("scale");
                money = json.optInt("money");
                contact = json.optString("contact");
                telephone = json.optString("telphone");
                office = json.optString("office");
                memo = json.optString("memo");
                service = json.optString("service");

                String certnames = json.optString("certnames");
                String certurls = json.optString("certurls");
                // The cert list is replaced only when both strings are non-empty; otherwise the
                // earlier entries stay.
                if (certnames.length() > 0 && certurls.length() > 0) {
                    certs.clear();
                    String[] nArray = certnames.split(",");
                    String[] uArray = certurls.split(",");
                    if (null != nArray && nArray.length > 0 && null != uArray && uArray.length > 0) {
                        int count = nArray.length;
                        // Names and URLs pair by index, and the count is clamped to the shorter
                        // array, dropping extras: names "a,b,c" with URLs "u1,u2" give two certs,
                        // a/u1 and b/u2.
                        if (count > uArray.length) {
                            count = uArray.length;
                        }
                        for (int i = 0; i < count; i++) {
                            Cert cert = new Cert();
                            cert.name = nArray[i];
                            cert.serverurl = uArray[i];
                            certs.add(cert);
                        }
                    }
                }
            }
        }
    }
    public static class PersonV {
        public List<Cert> certs = new ArrayList<Cert>();
        public boolean hasjob;
        public int hyjy;
        public String lastCom = "";
        public IDCert idCert = new IDCert();
        public String memo = "";
        public String service = "";

        /**
         * Same reference-sharing copy as ComV.fromComV: idCert and certs are shared with pv
         * afterwards.
         */
        public void fromPersonV(PersonV pv) {
            if (null != pv) {
                hyjy = pv.hyjy;
                lastCom = pv.lastCom;
                hasjob = pv.hasjob;
                idCert = pv.idCert;
                memo = pv.memo;
                service = pv.service;
                certs = pv.certs;
            }
        }

        public void fromJson(JSONObject json) {
            if (null != json) {
                hyjy = json.optInt("hyjy");
                lastCom = json.optString("lastcom");
                // Any positive hasjob counts as true; 0, a negative value or a missing key gives
                // false.
                int ihasjob = json.optInt("hasjob");
                if (ihasjob > 0) {
                    hasjob = true;
                } else {
                    hasjob = false;
                }
                // Only name, serverurl and fmserverurl of the IDCert are written; path and fmpath
                // keep their values.
                idCert.name = json.optString("truename");
                idCert.serverurl = json.optString("idurl");
                idCert.fmserverurl = json.optString("idbkurl");
                memo = json.optString("memo");
                service = json.optString("service");

                String certnames = json.optString("certnames");
                String certurls = json.optString("certurls");
                // Same rule as ComV.fromJson: the list is replaced only when both strings are
                // non-empty, paired by index up to the shorter one.
                if (certnames.length() > 0 && certurls.length() > 0) {
                    certs.clear();
                    String[] nArray = certnames.split(",");
                    String[] uArray = certurls.split(",");
                    if (null != nArray && nArray.length > 0 && null != uArray && uArray.length > 0) {
                        int count = nArray.length;
                        if (count > uArray.length) {
                            count = uArray.length;
                        }
                        for (int i = 0; i < count; i++) {
                            Cert cert = new Cert();
                            cert.name = nArray[i];
                            cert.serverurl = uArray[i];
                            certs.add(cert);
                        }
                    }
                }
            }
        }
    }
    public PersonV personV = new PersonV();
    public ComV comV = new ComV();
    public ComV serviceV = new ComV();
    /**
     * berrorV is not set by fromJson and keeps its value across parses.
     */
    public int bpersonV = 0;
    public int bcomV = 0;
    public int bserviceV = 0;
    public int berrorV = 0;

    /**
     * A missing personv, comv or servicev object leaves that part's earlier data in place, while
     * the three flags are always overwritten, to 0 when absent. comV and serviceV share the ComV
     * parser but read different keys.
     */
    public void fromJson(JSONObject json) {
        if (null != json) {
            bpersonV = json.optInt("bpersonv");
            bcomV = json.optInt("bcomv");
            bserviceV = json.optInt("bservicev");
            JSONObject jsonP = json.optJSONObject("personv");
            JSONObject jsonC = json.optJSONObject("comv");
            JSONObject jsonS = json.optJSONObject("servicev");
            if (null != jsonP) {
                personV.fromJson(jsonP);
            }
            if (null != jsonC) {
                comV.fromJson(jsonC);
            }
            if (null != jsonS) {
                serviceV.fromJson(jsonS);
            }
        }
    }
}
