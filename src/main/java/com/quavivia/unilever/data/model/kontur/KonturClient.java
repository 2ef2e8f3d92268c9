package com.quavivia.unilever.data.model.kontur;

import com.google.gson.annotations.SerializedName;
import com.quavivia.unilever.adapter.SearchClientAdapter;
import com.quavivia.unilever.data.repository.KonturRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * One organisation of a Kontur.Focus reply. Both `req` and `egrDetails` answer a JSON array of
 * these; only the fields read here are kept:
 * <pre>
 * [{"inn": "7700000000", "ogrn": "1027700000000",
 *   "UL": {"kpp": "770001001", "okpo": "12345678",
 *          "legalName": {"short": "ООО \"Ромашка\"", "full": "ОБЩЕСТВО С ОГРАНИЧЕННОЙ ОТВЕТСТВЕННОСТЬЮ \"РОМАШКА\""},
 *          "legalAddress": {"parsedAddressRF": {"zipCode": "101000",
 *              "regionName": {"topoShortName": "г", "topoValue": "Москва"},
 *              "district": {...}, "city": {...}, "settlement": {...}, "street": {...},
 *              "house": {...}, "bulk": {...}, "flat": {...}}},
 *          "heads": [{"fio": "Иванов Иван Иванович"}],
 *          "status": {"dissolved": false}},
 *   "IP": {"fio": "Петров Пётр Петрович", "okpo": "0123456789", "status": {"dissolved": false},
 *          "shortenedAddress": {"regionName": {...}, "district": {...}, "city": {...}, "settlement": {...}}},
 *   "briefReport": {"summary": {"greenStatements": true, "yellowStatements": false, "redStatements": false}}}]
 * </pre>
 * An organisation has either "UL" (legal entity) or "IP" (sole trader). `req` gives no address for
 * a sole trader; `egrDetails` gives its "shortenedAddress" in "IP". Each toponym is
 * {"topoShortName": "ул", "topoValue": "Ленина"}.
 */
public class KonturClient implements SearchClientAdapter.ClientRow {

    /**
     * Kept as strings so leading zeros survive; the getters turn null into "".
     */
    public String inn;
    public String ogrn;
    /**
     * The JSON keys are upper case, and the annotations map them.
     */
    @SerializedName("UL")
    public Ul ul;
    @SerializedName("IP")
    public Ip ip;
    public BriefReport briefReport;

    // Set from the egrDetails reply, since req has no address for a sole trader.
    private transient String ipDetailsAddress;

    public boolean isIp() {
        return ip != null;
    }

    public boolean isUl() {
        return ul != null;
    }

    public Ip getIP() {
        return ip;
    }

    /**
     * ipDetailsAddress is transient, so Gson never reads or writes it. It stays null until it is
     * set here after parsing.
     */
    public void setIpDetailsAddress(String address) {
        ipDetailsAddress = address;
    }

    @Override
    public String getInn() {
        return valueOf(inn);
    }

    public String getOgrn() {
        return valueOf(ogrn);
    }

    public String getOkpo() {
        // A legal entity wins when both parts are present.
        if (ul != null) return valueOf(ul.okpo);
        if (ip != null) return valueOf(ip.okpo);
        return "";
    }

    public String getKpp() {
        return ul != null ? valueOf(ul.kpp) : "";
    }

    /**
     * Full legal name of a legal entity, or "ИП" and the name of a sole trader.
     */
    @Override
    public String getFullName() {
        if (ul != null && ul.legalName != null) {
            // Only null falls back to the short name; an empty full name is returned as it is.
            return ul.legalName.full != null ? ul.legalName.full : valueOf(ul.legalName.shortName);
        }
        if (ip != null) return "ИП " + valueOf(ip.fio);
        return "";
    }

    /**
     * Name for 1C: the short legal name, or "ИП" and the name of a sole trader.
     */
    public String get1CName() {
        // Differs from get1cName below only in case; that one always returns "".
        if (ul != null && ul.legalName != null && ul.legalName.shortName != null) {
            return ul.legalName.shortName;
        }
        return getFullName();
    }

    @Override
    public String getAddress() {
        // Anything but a parsed legal address uses ipDetailsAddress. That value is "" until set,
        // and this also holds for a legal entity lacking a parsed address.
        if (ul != null && ul.legalAddress != null && ul.legalAddress.parsedAddressRF != null) {
            return ul.legalAddress.parsedAddressRF.build();
        }
        return valueOf(ipDetailsAddress);
    }

    /**
     * The first head of a legal entity; a sole trader heads his own business.
     */
    public String getDirector() {
        // Only the first head is read; a null fio gives "".
        if (ul != null && ul.heads != null && ul.heads.length > 0) return valueOf(ul.heads[0].fio);
        if (ip != null) return valueOf(ip.fio);
        return "";
    }

    /**
     * "red", "yellow" or "green" by the worst kind of statements in the brief report, "" without one.
     */
    @Override
    public String getTrustReport() {
        if (briefReport == null || briefReport.summary == null) return "";
        // Checked from worst to best, so red and green both set give "red".
        if (briefReport.summary.redStatements) return "red";
        if (briefReport.summary.yellowStatements) return "yellow";
        if (briefReport.summary.greenStatements) return "green";
        return "";
    }

    @Override
    public Boolean isDissolved() {
        // The UL status is read first. Without either part, or without a status, the result is
        // false and never null.
        Status status = ul != null ? ul.status : (ip != null ? ip.status : null);
        return status != null && status.dissolved;
    }

    public String generateBriefReportPdfLink(String apiKey) {
        // A missing INN or OGRN goes into the link as "".
        return KonturRepository.generateBriefReportPdfLink(apiKey, getInn(), getOgrn());
    }

    public String generateExcerptPdfLink(String apiKey) {
        return KonturRepository.generateExcerptPdfLink(apiKey, getInn(), getOgrn());
    }

    // A registry client is not yet a partner and has nothing in 1C.

    @Override
    public boolean isPartner() {
        return false;
    }

    @Override
    public String get1cName() {
        return "";
    }

    @Override
    public boolean isOneCInProcessing() {
        return false;
    }

    @Override
    public String getBlockData() {
        return "";
    }

    @Override
    public String getCode1c() {
        return "";
    }

    @Override
    public String getContractNumber() {
        return "";
    }

    @Override
    public String getUpdatedDate() {
        return "";
    }

    @Override
    public String toString() {
        return String.format("KonturClient{inn=%s, ogrn=%s, name=%s}", inn, ogrn, getFullName());
    }

    private static String valueOf(String value) {
        return value == null ? "" : value;
    }

    public static class Ul {
        public String kpp;
        public String okpo;
        public LegalName legalName;
        public LegalAddress legalAddress;
        public Head[] heads;
        public Status status;
    }

    public static class LegalName {
        @SerializedName("short")
        public String shortName;
        public String full;
    }

    public static class LegalAddress {
        public ParsedAddress parsedAddressRF;
    }

    public static class Head {
        public String fio;
    }

    public static class Status {
        /**
         * Primitive, so a missing "dissolved" key leaves false.
         */
        public boolean dissolved;
    }

    /**
     * Sole trader part: from `req` (fio, okpo, status) or from `egrDetails` (shortenedAddress).
     */
    public static class Ip {
        public String fio;
        public String okpo;
        public Status status;
        public ParsedAddress shortenedAddress;

        /**
         * Gives "" when egrDetails sent no shortened address.
         */
        public String buildDetailsAddress() {
            return shortenedAddress == null ? "" : shortenedAddress.build();
        }
    }

    /**
     * Address split into toponyms; build() joins the present ones with commas, e.g.
     * "101000, г Москва, ул Ленина, д 1".
     */
    public static class ParsedAddress {
        public String zipCode;
        public Toponym regionName;
        public Toponym district;
        public Toponym city;
        public Toponym settlement;
        public Toponym street;
        public Toponym house;
        public Toponym bulk;
        public Toponym flat;

        public String build() {
            List<String> parts = new ArrayList<>();
            // Parts go in a fixed order, zip to flat, whatever the JSON order. An empty zip code
            // is skipped.
            if (zipCode != null && !zipCode.isEmpty()) parts.add(zipCode);
            for (Toponym toponym : new Toponym[]{regionName, district, city, settlement, street, house, bulk, flat}) {
                // A toponym counts only with a value. A short name alone is dropped, and a value
                // without a short name stands alone, e.g. {"topoShortName": "", "topoValue":
                // "Ленина"} gives "Ленина".
                if (toponym != null && toponym.topoValue != null && !toponym.topoValue.isEmpty()) {
                    parts.add(toponym.topoShortName == null || toponym.topoShortName.isEmpty()
                            ? toponym.topoValue
                            : toponym.topoShortName + " " + toponym.topoValue);
                }
            }
            // With nothing present the result is "".
            return String.join(", ", parts);
        }
    }

    public static class Toponym {
        public String topoShortName;
        public String topoValue;
    }

    public static class BriefReport {
        public Summary summary;
    }

    public static class Summary {
        /**
         * Missing flags stay false, so a summary with none of them set gives "".
         */
        public boolean greenStatements;
        public boolean yellowStatements;
        public boolean redStatements;
    }
}
