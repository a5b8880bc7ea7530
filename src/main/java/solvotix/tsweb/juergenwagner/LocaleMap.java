/*
 * Builds two lookup tables between numeric ids (lcid) and lowercase "lang_country" keys from a
 * fixed string table, then uses them to pick a session's keyboard locale. initLocaleMaps fills
 * both maps once under a lock. applyLocale resolves the browser or overridden locale through
 * localeToLcid, falling back to the base language and finally to en_us. normalizeLocale turns the
 * resolved key into the form used to look up the keyboard layout. That layout's scan-code table is
 * pushed to the client as a script and recorded in the session title so it goes out only once.
 */
package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.WebSocketServerHandler;
import com.selranex.socketjw.codec.Base64Codec;

import java.util.HashMap;
import java.util.Locale;

public class LocaleMap {
/**
 * Each entry is "<hex id>=<locale>"; a non-empty entry must contain "=" or the parse in
 * initLocaleMaps throws. Ids and locale names both repeat, and later entries win in whichever map
 * they collide.
 */
private static String[] localeEntries;
    
    static {
        LocaleMap.localeEntries = new String[] { "040A=eu_es", "0446=pa", "0448=or", "044c=ml", "0481=mi", "046e=lu", "046e=lb", "0440=ky", "044b=kn", "0453=km", "043f=kz", "043f=kk", "0437=ge", "0437=ka", "085d=iu_latn_ca", "0470=ig", "042b=hy", "0447=gu", "0201a=bs_cyrl_ba", "141a=bs_latn_ba", "0445=bn", "0436=af", "041C=sq", "0401=ar", "0801=ar_iq", "0C01=ar_eg", "1001=ar_ly", "1401=ar_dz", "1801=ar_ma", "1C01=ar_tn", "0465=dv", "0452=cy_gb", "2001=ar_om", "2401=ar_ye", "2801=ar_sy", "2C01=ar_jo", "3001=ar_lb", "3401=ar_kw", "3801=ar_ae", "3C01=ar_bh", "4001=ar_qa", "042D=eu", "0454=lo", "0402=bg", "0423=be", "0403=ca", "E0010404=zh_tw", "E0010804=zh_cn", "0C04=zh_hk", "1004=zh_sg", "E0010804=zh", "1404=zh_mo", "041A=hr", "0405=cs_cz", "0405=cs", "0406=da_dk", "0406=da", "044e=mr", "0450=mn", "0413=nl", "0813=nl_be", "0409=en", "11809=en_ie", "20409=en_in", "0409=en_us", "0809=en_gb", "0C09=en_au", "1009=en_ca", "1409=en_nz", "1809=en_ie", "1C09=en_za", "0461=ne", "2009=en_jm", "2809=en_bz", "2C09=en_tt", "0425=et", "0438=fo", "0429=fa", "040B=fi", "040C=fr", "080C=fr_be", "0C0C=fr_ca", "100C=fr_ch", "043b=se_no", "0485=sah_ru", "0463=ps", "140C=fr_lu", "043C=gd", "0407=de", "0807=de_ch", "0C07=de_at", "1007=de_lu", "1407=de_li", "0408=el_gr", "0408=el", "040D=he_il", "040D=he", "0439=hi", "040E=hu", "040F=is", "1045b=si", "083b=se", "0421=in", "0410=it", "0810=it_ch", "E0010411=ja_jp", "E0010411=ja", "E0010412=ko_kr", "E0010412=ko", "0426=lv", "0427=lt", "042F=mk", "043E=ms", "043A=mt", "0414=nb_no", "0414=nb", "0814=no", "0415=pl", "0444=tt", "044a=te", "0449=ta", "045a=sy_sy", "0416=pt_br", "0816=pt", "0417=rm", "0418=ro", "0818=ro_mo", "0419=ru", "0819=ru_mo", "0C1A=sr", "081A=sr_la", "041B=sk", "0424=sl", "042E=sb", "0488=wo", "0843=uz", "040A=es", "080A=es_mx", "0C0A=es_ie", "100A=es_gt", "140A=es_cr", "180A=es_pa", "1C0A=es_do", "200A=es_ve", "240A=es_co", "280A=es_pe", "080A=es_ar", "046a=yo", "300A=es_ec", "340A=es_cl", "380A=es_uy", "3C0A=es_py", "400A=es_bo", "440A=es_sv", "480A=es_hn", "4C0A=es_ni", "500A=es_pr", "0430=sx", "10480=ug", "041D=sv_se", "041D=sv", "081D=sv_fi", "041E=th", "0431=ts", "0432=tn", "041F=tr", "0422=uk", "0420=ur", "042A=vi", "0434=xh", "043D=ji", "0435=zu" };
        // Left null so initLocaleMaps knows the maps still need building; every lookup in
        // applyLocale depends on it having run, which the constructor ensures.
        LocaleMap.localeToLcid = null;
        lcidToLocale = new HashMap();
    }
    
    public static void initLocaleMaps() {
        // Locking the final lcidToLocale map lets concurrent constructors build localeToLcid just
        // once, and the null check makes repeat calls a no-op.
        synchronized (LocaleMap.lcidToLocale) {
            if (LocaleMap.localeToLcid == null || !(LocaleMap.localeToLcid instanceof HashMap)) {
                LocaleMap.localeToLcid = new HashMap();
                for (int ixCount = LocaleMap.localeEntries.length, ix = 0; ix < ixCount; ++ix) {
                    if (LocaleMap.localeEntries[ix].length() > 0) {
                        final int posVal = LocaleMap.localeEntries[ix].indexOf("=");
                        // The hex part is prefixed with 0x for Long.decode, e.g. "0409=en" gives
                        // 1033 and "E0010804=zh_cn" gives 3758163972, which is why the ids are
                        // held as long.
                        final long lcidValue = Long.decode("0x" + LocaleMap.localeEntries[ix].substring(0, posVal).toLowerCase());
                        String langLocale = LocaleMap.localeEntries[ix].substring(posVal + 1).toLowerCase();
                        // Names shorter than four characters get the language doubled, so "en" is
                        // stored as "en_en" and "lu" as "lu_lu"; longer names such as "sah_ru"
                        // stay as they are.
                        if (langLocale.length() < 4) {
                            langLocale = langLocale + "_" + langLocale;
                        }
                        LocaleMap.localeToLcid.put(langLocale, new Long(lcidValue));
                        // For a repeated id the last entry wins here, so 0x0409 maps back to
                        // "en_us" (it follows "en"), and 0xE0010804 to "zh_zh" because "zh"
                        // follows "zh_cn".
                        LocaleMap.lcidToLocale.put(new Long(lcidValue), langLocale);
                    }
                }
                // These four plain ids do not occur in the table, which has only their
                // E001-prefixed forms, so the reverse map gets them explicitly in the doubled form
                // normalizeLocale produces.
                LocaleMap.lcidToLocale.put(new Long(Long.decode("0x0411")), "ja_ja");
                LocaleMap.lcidToLocale.put(new Long(Long.decode("0x0412")), "ko_ko");
                LocaleMap.lcidToLocale.put(new Long(Long.decode("0x0404")), "zh_tw");
                LocaleMap.lcidToLocale.put(new Long(Long.decode("0x0804")), "zh_zh");
            }
        }
    }
    
    public static HashMap localeToLcid;
    public static final HashMap lcidToLocale;
    
    public LocaleMap() {
        initLocaleMaps();
    }
    
    /**
     * Rewrites a resolved key into the form keyboard layouts are looked up by, e.g. "ja_jp"
     * becomes "ja_ja" and "en" becomes "en_us"; any other key is returned unchanged. The argument
     * must not be null.
     */
    public static String normalizeLocale(String resLocale) {
        if (resLocale.equals("en") || resLocale.equals("en_en")) {
            resLocale = "en_us";
        } else if (resLocale.equals("cs_cz")) {
            resLocale = "cs_cs";
        } else if (resLocale.equals("da_dk")) {
            resLocale = "da_da";
        } else if (resLocale.equals("el_gr")) {
            resLocale = "el_el";
        } else if (resLocale.equals("he_il")) {
            resLocale = "he_he";
        } else if (resLocale.equals("ja_jp")) {
            resLocale = "ja_ja";
        } else if (resLocale.equals("ko_kr")) {
            resLocale = "ko_ko";
        } else if (resLocale.equals("lu_lu")) {
            resLocale = "lb_lb";
        } else if (resLocale.equals("nb_no")) {
            resLocale = "nb_nb";
        } else if (resLocale.equals("sv_se")) {
            resLocale = "sv_sv";
        } else if (resLocale.equals("zh_cn")) {
            resLocale = "zh_zh";
        }
        return resLocale;
    }
    
    /**
     * Works out the session's locale and, when it maps to a known id, sends the client the
     * matching keyboard set. A non-empty localeOverride replaces the JVM default locale; on a
     * failed lookup the override is cleared and the method recurses once with the default, and if
     * that also fails en_us is stored instead.
     */
    public void applyLocale(final RdpSession useSession) {
        String localeVal = Locale.getDefault().toString().toLowerCase();
        if (useSession.clipboard.localeOverride.length() > 0) {
            localeVal = useSession.clipboard.localeOverride;
        }
        // A bare language such as "de" becomes "de_de", matching how initLocaleMaps stores short
        // names; an empty value stays empty and misses every lookup.
        if (localeVal.length() < 4 && localeVal.length() > 0) {
            localeVal = localeVal + "_" + localeVal;
        }
        // Hyphenated tags such as "fr-ch" become "fr_ch", which the table holds as 0x100C; replace
        // swaps all hyphens at once, so the loop body runs at most once.
        for (; localeVal.indexOf("-") >= 0; localeVal = localeVal.replace('-', '_')) {}
        long extractLcId = 0;
        final Long lcId = (Long) LocaleMap.localeToLcid.get(localeVal);
        long lcid=0;
        if (lcId != null) {
            lcid=lcId;
        }
        if (lcid==0) {
            // fall back to the base language, e.g. "de_xx" -> "de_de"
            final int p2 = localeVal.indexOf("_");
            if (p2 >= 0) {
                final String lastVal = localeVal;
                localeVal = localeVal.substring(0, p2);
                localeVal = localeVal + "_" + localeVal;
                final Long lcid2 = (Long) LocaleMap.localeToLcid.get(localeVal);
                if (lcid2 != null) {
                    extractLcId = lcid2;
                }
                if (extractLcId > 0) {
                    System.out.println("Lang fixed: " + lastVal + " > " + localeVal);
                }
                else if (useSession.clipboard.localeOverride.length() > 0) {
                    // Clearing the override before recursing makes the retry use the default
                    // locale, and the retry cannot reach this branch again.
                    useSession.clipboard.localeOverride = "";
                    this.applyLocale(useSession);
                    return;
                }
            }
        }
        else {
            extractLcId = lcid;
        }
        final String keyName = normalizeLocale(localeVal);
        if (extractLcId > 0) {
            useSession.clientName = keyName;
            boolean keyUpdated = false;
            String appendCode = "W.actLangList(\"" + keyName + "\");";
            KeyboardLayout le = null;
            try {
                le=WebSocketServerHandler.keymapLocales.get(keyName);
            } catch(final Exception ex) {}
            if (keyName.length() > 0 && le != null ) {
                final String keyTable = le.getScanCodes();
                // The session title serves both as lock and as the record of scripts already sent:
                // the scan-code script is appended only if this exact actLangList call is not yet
                // in it, so each layout goes out once per session.
                synchronized (useSession.title) {
                    if (useSession.title.indexOf(appendCode) == -1 && keyTable != null && keyTable.length() > 0) {
                        String keyTableEnc = keyTable;
                        try {
                            // On an encoding exception keyTableEnc keeps the unencoded table.
                            keyTableEnc = Base64Codec.encode(keyTable.getBytes("UTF-8"));
                        } catch (final Exception ex2) {}
                        appendCode = "W.setScanCodes(\"" + keyTableEnc + "\", \"" + keyName + "\");" + appendCode;
                        useSession.title += appendCode;
                        keyUpdated = true;
                    }
                }
            }
            if (!keyUpdated) {
                // Without new scan codes only the actKeySet call is sent.
                appendCode = "";
            }
            try {
                useSession.socket.sendScript(appendCode + "W.actKeySet(\"" + keyName + "\");", false);
            } catch (final Exception ex3) {}
            useSession.clipboard.localeName = keyName;
            useSession.clipboard.lcid = extractLcId;
        } else {
            System.out.println("Browser language was not found: " + keyName + ", set default en_us.");
            final String keyName2 = "en_us";
            useSession.clientName = keyName2;
            useSession.clipboard.localeOverride = keyName2;
            useSession.clipboard.localeName = keyName2;
            // The table contains "0409=en_us", so this stores 0x0409 (1033).
            useSession.clipboard.lcid = (Long) LocaleMap.localeToLcid.get(keyName2);
        }
    }
}
