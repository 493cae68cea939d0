/*
 * Static checks and transforms for user-facing strings: email and phone validation by regular
 * expressions, detection of disallowed characters, integer checks, digit stripping, capitalising,
 * reversing and HTML entity unescaping. The class holds no state. The validators build their
 * patterns on each call, some through the private helpers, and isSafeText is hasNoInvalidChars
 * with its default character class.
 */
package no.dalletro.android.toolbox;

import android.telephony.PhoneNumberUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RR_StringUtil {

    public static boolean isValidEmail(String email) {
        if (email != null) {
            return email.matches("(?i)\\b[a-z0-9._%-]+@[a-z0-9.-]+\\.[a-z]{2,4}\\b");
        }

        return false;
    }


    public static final boolean isPhoneNumber(CharSequence target) {
        // Requires both the platform's global-number check and exactly eight digits, so "12345678"
        // passes while "+4712345678" fails the digit pattern; null gives false.
        return target != null && PhoneNumberUtils.isGlobalPhoneNumber(target.toString())
                ? getDigitPattern(8).matcher(target.toString()).matches()
                : false;
    }

    public static final boolean matchesEmailPattern(CharSequence value) {
        return getEmailPattern().matcher(value).matches();
    }

    public static final boolean isSafeText(String value) {
        // Passing null selects the default disallowed class in hasNoInvalidChars.
        return hasNoInvalidChars(value, null);
    }

    public static final boolean hasNoInvalidChars(String value, String regularExpression) {
        // The default class matches any run of the characters ; # / % = | + \ " < >, and such a
        // match makes the result false.
        final Pattern pattern = regularExpression == null
                ? Pattern.compile("[;#/%=|+\\\\\"<>]+")
                : Pattern.compile(regularExpression);

        // find() looks anywhere in the value, so a custom expression describes what is forbidden,
        // not what is allowed: with the default, "a/b" gives false and "ab" gives true.
        return !pattern.matcher(value).find();
    }

    private static final Pattern getEmailPattern() {
        // Local part of 1 to 256 letters, digits or + . _ % -; the domain starts with a letter or
        // digit, and each further dot-prefixed label is 1 to 26 characters.
        return Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    }

    private static final Pattern getDigitPattern(int digitCount) {
        // With digitCount 8 this builds ^[0-9]{8}$, exactly eight digits and nothing else.
        return Pattern.compile("^[0-9]{" + digitCount + "}$");
    }

    public static final boolean isInteger(String value) {
        boolean result = false;

        try {
            // parseInt accepts a leading sign and throws for null, blanks and anything outside the
            // int range, so "-12" is true while "2147483648" and null are false.
            Integer.parseInt(value);
            result = true;
        } catch (NumberFormatException nfe) {}

        return result;
    }

    /** remove everything that is not digits (0-9) or the allowed sign */
    public static String stripNonDigitsExcept(String str, String allowedSign) {
        // allowedSign is spliced into the class after a backslash, so "+" gives [^\d\+]+ and "+47
        // 123-45" becomes "+4712345".
        return str.replaceAll("[^\\d\\"+allowedSign+"]+","");
    }
    public static String stripNonDigits(String str) {
        // Keeps only digits: "(+47) 12 34" becomes "471234".
        return str.replaceAll("[^\\d]","");
    }

    /** Returns a string with the first character in uppercase and the rest in original case. */
    public static String capitalize(String str) {
        // Strings of length 0 or 1 are upper-cased whole, so "" stays "" and "a" becomes "A";
        // "hello" becomes "Hello".
        return str.length() > 1
                ? str.substring(0, 1).toUpperCase()+str.substring(1)
                : str.toUpperCase();
    }
    public static String reverse(String source) {
        // Copies chars from last to first into a buffer sized to the input, so "abc" gives "cba".
        int i, len = source.length();
        StringBuffer dest = new StringBuffer(len);

        for (i = (len - 1); i >= 0; i--)
            dest.append(source.charAt(i));
        return dest.toString();
    }

    /** Unescape HTML quoted chars (e.g. '&amp;lt;', '&amp;copy;') */
    public static String unescapeHtml(String s) {
        if (s != null) {
            // &amp; is replaced last, after &lt; has already been handled, so "&amp;lt;" ends as
            // "&lt;" rather than "<".
            s = s
                .replace("&nbsp;", " ")
                .replace("&iexcl;", "\u00A1")
                .replace("&cent;", "\u00A2")
                .replace("&pound;", "\u00A3")
                .replace("&curren;", "\u00A4")
                .replace("&yen;", "\u00A5")
                .replace("&brvbar;", "\u00A6")
                .replace("&sect;", "\u00A7")
                .replace("&uml;", "\u00A8")
                .replace("&copy;", "\u00A9")
                .replace("&ordf;", "\u00AA")
                .replace("&laquo;", "\u00AB")
                .replace("&not;", "\u00AC")
                .replace("&shy;", "\u00AD")
                .replace("&reg;", "\u00AE")
                .replace("&macr;", "\u00AF")
                .replace("&deg;", "\u00B0")
                .replace("&plusmn;", "\u00B1")
                .replace("&sup2;", "\u00B2")
                .replace("&sup3;", "\u00B3")
                .replace("&acute;", "\u00B4")
                .replace("&micro;", "\u00B5")
                .replace("&para;", "\u00B6")
                .replace("&middot;", "\u00B7")
                .replace("&cedil;", "\u00B8")
                .replace("&sup1;", "\u00B9")
                .replace("&ordm;", "\u00BA")
                .replace("&raquo;", "\u00BB")
                .replace("&frac14;", "\u00BC")
                .replace("&frac12;", "\u00BD")
                .replace("&frac34;", "\u00BE")
                .replace("&iquest;", "\u00BF")
                .replace("&Agrave;", "\u00C0")
                .replace("&Aacute;", "\u00C1")
                .replace("&Acirc;", "\u00C2")
                .replace("&Atilde;", "\u00C3")
                .replace("&Auml;", "\u00C4")
                .replace("&Aring;", "\u00C5")
                .replace("&AElig;", "\u00C6")
                .replace("&Ccedil;", "\u00C7")
                .replace("&Egrave;", "\u00C8")
                .replace("&Eacute;", "\u00C9")
                .replace("&Ecirc;", "\u00CA")
                .replace("&Euml;", "\u00CB")
                .replace("&Igrave;", "\u00CC")
                .replace("&Iacute;", "\u00CD")
                .replace("&Icirc;", "\u00CE")
                .replace("&Iuml;", "\u00CF")
                .replace("&ETH;", "\u00D0")
                .replace("&Ntilde;", "\u00D1")
                .replace("&Ograve;", "\u00D2")
                .replace("&Oacute;", "\u00D3")
                .replace("&Ocirc;", "\u00D4")
                .replace("&Otilde;", "\u00D5")
                .replace("&Ouml;", "\u00D6")
                .replace("&times;", "\u00D7")
                .replace("&Oslash;", "\u00D8")
                .replace("&Ugrave;", "\u00D9")
                .replace("&Uacute;", "\u00DA")
                .replace("&Ucirc;", "\u00DB")
                .replace("&Uuml;", "\u00DC")
                .replace("&Yacute;", "\u00DD")
                .replace("&THORN;", "\u00DE")
                .replace("&szlig;", "\u00DF")
                .replace("&agrave;", "\u00E0")
                .replace("&aacute;", "\u00E1")
                .replace("&acirc;", "\u00E2")
                .replace("&atilde;", "\u00E3")
                .replace("&auml;", "\u00E4")
                .replace("&aring;", "\u00E5")
                .replace("&aelig;", "\u00E6")
                .replace("&ccedil;", "\u00E7")
                .replace("&egrave;", "\u00E8")
                .replace("&eacute;", "\u00E9")
                .replace("&ecirc;", "\u00EA")
                .replace("&euml;", "\u00EB")
                .replace("&igrave;", "\u00EC")
                .replace("&iacute;", "\u00ED")
                .replace("&icirc;", "\u00EE")
                .replace("&iuml;", "\u00EF")
                .replace("&eth;", "\u00F0")
                .replace("&ntilde;", "\u00F1")
                .replace("&ograve;", "\u00F2")
                .replace("&oacute;", "\u00F3")
                .replace("&ocirc;", "\u00F4")
                .replace("&otilde;", "\u00F5")
                .replace("&ouml;", "\u00F6")
                .replace("&divide;", "\u00F7")
                .replace("&oslash;", "\u00F8")
                .replace("&ugrave;", "\u00F9")
                .replace("&uacute;", "\u00FA")
                .replace("&ucirc;", "\u00FB")
                .replace("&uuml;", "\u00FC")
                .replace("&yacute;", "\u00FD")
                .replace("&thorn;", "\u00FE")
                .replace("&yuml;", "\u00FF")
                .replace("&quot;", "\"")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&")
            ;

            // find character codes in the form &#DDDD;
            Pattern pattern = Pattern.compile("&#(\\d+);");

            // The matcher walks the text as it stood before the loop, while each replace rewrites
            // every occurrence of that code in s; in "&#65;&#65;" the first find yields "AA" and
            // the second changes nothing.
            Matcher matcher = pattern.matcher(s);

            while (matcher.find()) {
                // Values above 65535 become surrogate pairs; very long digit runs overflow
                // parseInt and throw.
                int charCode = Integer.parseInt(matcher.group(1),10);
                // Codes inside the Unicode range go through toChars; larger ones fall back to a
                // char cast that keeps only the low 16 bits.
                s = s.replace("&#" + matcher.group(1) + ";", Character.isValidCodePoint(charCode)
                        ? new String(Character.toChars(charCode))
                        : Character.toString((char) charCode));
            }


            // Whitespace, line breaks included, collapses to single spaces before the break tags
            // are dropped, so "a<br />\nb" ends as "a b".
            s=s.replaceAll("\\s+"," ");
            //remove linebreak html marks
            s=s.replace ("<br />", "");
            s=s.replace ("<br/>", "");
            s=s.trim();
        }

        // Null input comes back as null.
        return s;
    }



}
