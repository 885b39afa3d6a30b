/*
 * Holds a fixed table of countries with French names, dialing prefixes and flags, and parses phone
 * numbers against it. rows(), prefixes() and labels() all return arrays in table order, so an
 * index from matchIndex() selects the same country in each of them and in compactLabel(). Parsing
 * first turns a leading 00 into +, then takes the longest table prefix the number starts with, and
 * nationalNumber() keeps only the digits after that prefix.
 */
package com.dorrator.android;

final class NativePhoneCountries {
    // Each row: country code, French name, dialing prefix, flag.
    private static final String[][] DATA = {{"NE","Niger","+227","🇳🇪"},{"ZA","Afrique du Sud","+27","🇿🇦"},{"DZ","Algérie","+213","🇩🇿"},{"AO","Angola","+244","🇦🇴"},{"BJ","Bénin","+229","🇧🇯"},{"BW","Botswana","+267","🇧🇼"},{"BF","Burkina Faso","+226","🇧🇫"},{"BI","Burundi","+257","🇧🇮"},{"CV","Cap-Vert","+238","🇨🇻"},{"CM","Cameroun","+237","🇨🇲"},{"CF","République centrafricaine","+236","🇨🇫"},{"TD","Tchad","+235","🇹🇩"},{"KM","Comores","+269","🇰🇲"},{"CG","Congo","+242","🇨🇬"},{"CD","République démocratique du Congo","+243","🇨🇩"},{"CI","Côte d’Ivoire","+225","🇨🇮"},{"DJ","Djibouti","+253","🇩🇯"},{"EG","Égypte","+20","🇪🇬"},{"GQ","Guinée équatoriale","+240","🇬🇶"},{"ER","Érythrée","+291","🇪🇷"},{"SZ","Eswatini","+268","🇸🇿"},{"ET","Éthiopie","+251","🇪🇹"},{"GA","Gabon","+241","🇬🇦"},{"GM","Gambie","+220","🇬🇲"},{"GH","Ghana","+233","🇬🇭"},{"GN","Guinée","+224","🇬🇳"},{"GW","Guinée-Bissau","+245","🇬🇼"},{"KE","Kenya","+254","🇰🇪"},{"LS","Lesotho","+266","🇱🇸"},{"LR","Liberia","+231","🇱🇷"},{"LY","Libye","+218","🇱🇾"},{"MG","Madagascar","+261","🇲🇬"},{"MW","Malawi","+265","🇲🇼"},{"ML","Mali","+223","🇲🇱"},{"MA","Maroc","+212","🇲🇦"},{"MU","Maurice","+230","🇲🇺"},{"MR","Mauritanie","+222","🇲🇷"},{"MZ","Mozambique","+258","🇲🇿"},{"NA","Namibie","+264","🇳🇦"},{"NG","Nigéria","+234","🇳🇬"},{"UG","Ouganda","+256","🇺🇬"},{"RW","Rwanda","+250","🇷🇼"},{"ST","Sao Tomé-et-Principe","+239","🇸🇹"},{"SN","Sénégal","+221","🇸🇳"},{"SC","Seychelles","+248","🇸🇨"},{"SL","Sierra Leone","+232","🇸🇱"},{"SO","Somalie","+252","🇸🇴"},{"SD","Soudan","+249","🇸🇩"},{"SS","Soudan du Sud","+211","🇸🇸"},{"TZ","Tanzanie","+255","🇹🇿"},{"TG","Togo","+228","🇹🇬"},{"TN","Tunisie","+216","🇹🇳"},{"ZM","Zambie","+260","🇿🇲"},{"ZW","Zimbabwe","+263","🇿🇼"},{"DE","Allemagne","+49","🇩🇪"},{"SA","Arabie saoudite","+966","🇸🇦"},{"AR","Argentine","+54","🇦🇷"},{"AU","Australie","+61","🇦🇺"},{"AT","Autriche","+43","🇦🇹"},{"BH","Bahreïn","+973","🇧🇭"},{"BD","Bangladesh","+880","🇧🇩"},{"BE","Belgique","+32","🇧🇪"},{"BR","Brésil","+55","🇧🇷"},{"CN","Chine","+86","🇨🇳"},{"DK","Danemark","+45","🇩🇰"},{"AE","Émirats arabes unis","+971","🇦🇪"},{"ES","Espagne","+34","🇪🇸"},{"US","États-Unis / Canada","+1","🇺🇸"},{"FI","Finlande","+358","🇫🇮"},{"FR","France","+33","🇫🇷"},{"IN","Inde","+91","🇮🇳"},{"ID","Indonésie","+62","🇮🇩"},{"IQ","Irak","+964","🇮🇶"},{"IE","Irlande","+353","🇮🇪"},{"IT","Italie","+39","🇮🇹"},{"JP","Japon","+81","🇯🇵"},{"JO","Jordanie","+962","🇯🇴"},{"LB","Liban","+961","🇱🇧"},{"LU","Luxembourg","+352","🇱🇺"},{"MY","Malaisie","+60","🇲🇾"},{"MX","Mexique","+52","🇲🇽"},{"NO","Norvège","+47","🇳🇴"},{"NZ","Nouvelle-Zélande","+64","🇳🇿"},{"OM","Oman","+968","🇴🇲"},{"PK","Pakistan","+92","🇵🇰"},{"NL","Pays-Bas","+31","🇳🇱"},{"PH","Philippines","+63","🇵🇭"},{"PT","Portugal","+351","🇵🇹"},{"QA","Qatar","+974","🇶🇦"},{"GB","Royaume-Uni","+44","🇬🇧"},{"RU","Russie / Kazakhstan","+7","🇷🇺"},{"SG","Singapour","+65","🇸🇬"},{"SE","Suède","+46","🇸🇪"},{"CH","Suisse","+41","🇨🇭"},{"TH","Thaïlande","+66","🇹🇭"},{"TR","Turquie","+90","🇹🇷"},{"VN","Viêt Nam","+84","🇻🇳"},{"KR","Corée du Sud","+82","🇰🇷"},{"KW","Koweït","+965","🇰🇼"},{"YE","Yémen","+967","🇾🇪"}};

    private NativePhoneCountries() {}
    /**
     * Each row is cloned, so callers can change the returned arrays without touching DATA.
     */
    static String[][] rows() {
        String[][] copy = new String[DATA.length][];
        for (int i = 0; i < DATA.length; i++) {
            copy[i] = DATA[i].clone();
        }
        return copy;
    }
    /**
     * Index i here is the same country as row i and labels()[i].
     */
    static String[] prefixes() {
        String[] value = new String[DATA.length];
        for (int i = 0; i < DATA.length; i++) {
            value[i] = DATA[i][2];
        }
        return value;
    }
    /**
     * For example, the France row gives "France (+33)".
     */
    static String[] labels() {
        String[] value = new String[DATA.length];
        for (int i = 0; i < DATA.length; i++) {
            value[i] = DATA[i][1] + " (" + DATA[i][2] + ")";
        }
        return value;
    }

    /**
     * Flag, a space, then the prefix. The index must be valid: a -1 from matchIndex throws
     * ArrayIndexOutOfBoundsException.
     */
    static String compactLabel(int index) {
        return DATA[index][3] + " " + DATA[index][2];
    }

    /**
     * Null gives an empty result. After trimming, a leading "00" becomes "+", so "0033 6" gives
     * "+33 6"; inner spaces are kept.
     */
    private static String international(String raw) {
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim();
        return trimmed.startsWith("00") ? "+" + trimmed.substring(2) : trimmed;
    }

    // Returns the row with the longest matching dialing prefix, or -1.
    static int matchIndex(String raw) {
        String normalized = international(raw);
        int matched = -1;
        int length = 0;
        for (int i = 0; i < DATA.length; i++) {
            // Every table prefix begins with '+', so a local number such as "0612" never matches.
            // The strict > keeps the first row of a given length; for example "+22507..." matches
            // only +225.
            if (DATA[i][2].length() > length && normalized.startsWith(DATA[i][2])) {
                matched = i;
                length = DATA[i][2].length();
            }
        }
        return matched;
    }

    /**
     * "0033 6 12 34 56 78" becomes "+33 6 12 34 56 78", matches +33, and gives "612345678". An
     * unmatched "+999..." gives an empty result, while a local "06 12" keeps all its digits as
     * "0612".
     */
    static String nationalNumber(String raw) {
        String normalized = international(raw);
        int index = matchIndex(normalized);
        String value = index >= 0 ? normalized.substring(DATA[index][2].length()) : (normalized.startsWith("+") ? "" : normalized);
        return value.replaceAll("[^0-9]", "");
    }
}
