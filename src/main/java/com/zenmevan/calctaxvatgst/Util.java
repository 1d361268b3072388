/*
 * Static helpers shared by the calculator screens: number parsing and rounding, display formatting
 * of typed numbers and expressions with thousands separators, file export with email sharing, a
 * dialog builder, and applying the stored theme. The formatting helpers read
 * TaxVatGstCalculator.isSeparatorUS and currencyFormat, so their output depends on those values
 * being set first. In non-US mode "." is the grouping mark and "," the decimal mark; text is
 * turned into US form for parsing and turned back for display.
 */
package com.zenmevan.calctaxvatgst;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {
    /**
     * Name of the preferences file every screen reads and writes; renaming it would orphan the
     * values already stored.
     */
    public static final String FINANCIAL_CALCULATORS = "FINANCIAL_CALCULATORS";

    public static String utlStr(String value) {
        if (value == null) {
            return "";
        } else {
            return value.trim();
        }
    }

    /**
     * Commas are stripped as grouping marks, and accounting-style parentheses mean a negative
     * number: "(1,234.5)" becomes "-1234.5", giving -1234.5. Null, empty and unparsable input all
     * return 0, so a parse failure cannot be told apart from zero.
     */
    public static double convertStrToDouble(String value) {

        if (null == value || "".equals(value)) {
            return 0;
        }
        try {
            value = value.replaceAll(",", "");

            if (value.startsWith("(")) {
                value = value.replace("(", "");
                value = value.replace(")", "");
                value = "-" + value;
            }
            return Double.valueOf(value).doubleValue();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Locale.US forces "." as the decimal mark whatever the device locale. n from 0 to 5 picks
     * that many digits, and any other n keeps two. For example, 1234.5678 with n=2 gives
     * "1234.57", with no grouping because the patterns have none.
     */
    public static String digitRound(double number, int n) {
        final DecimalFormat decimalFormat = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

        decimalFormat.applyPattern("#0.00");

        if (n == 0) {
            decimalFormat.applyPattern("#0");
        }
        if (n == 1) {
            decimalFormat.applyPattern("#0.0");
        }
        if (n == 2) {
            decimalFormat.applyPattern("#0.00");
        }
        if (n == 3) {
            decimalFormat.applyPattern("#0.000");
        }
        if (n == 4) {
            decimalFormat.applyPattern("#0.0000");
        }
        if (n == 5) {
            decimalFormat.applyPattern("#0.00000");
        }

        return decimalFormat.format(number);
    }

    /**
     * Adds grouping to the integer part of one typed number and keeps the fraction exactly as
     * typed. In US mode with format "###,##0.00", "1234567.5" becomes "1,234,567.5". In non-US
     * mode, "1.234,5" is turned into "1234.5", formatted as "1,234.5", then swapped back to
     * "1.234,5". The non-US branch rebuilds temp from source because there the comma is the
     * decimal mark.
     */
    public static String addSeparator(String source) {
        try {
            String temp = source.replaceAll(",", "");

            if (!TaxVatGstCalculator.isSeparatorUS) {
                temp = Util.dotSeparatorToNoSeparator(source);
            }

            // Double.parseDouble does not accept the Unicode minus sign, so it is turned into a
            // hyphen.
            if (temp.startsWith("\u2212")) {
                // U+2212 to hyphen
                temp = temp.replaceAll("\u2212", "-");
            }

            // Partial entries such as ".5", "-" and "-." are returned untouched so that typing can
            // continue.
            if (temp.startsWith(".") || "-".equals(temp) || "-.".equals(temp)) {
                return source;
            }

            // Values below 1 in magnitude have no grouping to add; returning them unchanged also
            // keeps typed forms such as "0.50".
            if (Math.abs(Double.parseDouble(temp)) < 1 ) {
                return source;
            }

            String originalFormat = TaxVatGstCalculator.currencyFormat;
            String modifiedFormat = originalFormat;

            if (originalFormat.indexOf(".") != -1) {
                // Cuts the pattern after its first "0", so "###,##0.00" becomes "###,##0"; the
                // fraction is appended separately below.
                modifiedFormat = originalFormat.substring(0, originalFormat.indexOf("0") + 1);
            }

            String pattern = TaxVatGstCalculator.isSeparatorUS? modifiedFormat : "###,###,###";
            final DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
            df.applyPattern(pattern);

            String output;
            // The integer and fraction parts are split so that typed fraction digits, including
            // trailing zeros, are not rounded away. A trailing "." is re-appended so that "12."
            // stays "12." while the user types.
            if (temp.indexOf(".") != -1) {
                if (temp.endsWith(".")) {
                    output = df.format(Double.parseDouble(temp)) + ".";
                } else {
                    String left = temp.substring(0, temp.indexOf("."));
                    String right = temp.substring(temp.indexOf(".") + 1);

                    output = df.format(Double.parseDouble(left)) + "." + right;
                }
            } else {
                output = df.format(Double.parseDouble(temp));
            }

            if (!TaxVatGstCalculator.isSeparatorUS) {
                output = Util.commaSeparatorToDotSeparator(output);
            }

            return output;
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return source;
        }
    }

    /**
     * Formats a whole expression. If the text is one number, it goes straight to addSeparator.
     * Otherwise ";" is placed around every character that is not a digit, "." or ",", and the text
     * is split on it: "1234+5678" becomes "1234;+;5678", the pieces "1234", "+" and "5678" are
     * formatted one by one, and the result is "1,234+5,678". Empty pieces from adjacent operators
     * are skipped.
     */
    public static String processStr(String str) {

        if ("".equals(str)) {
            return str;
        }

        String noCommaStr = str.replaceAll(",", "");

        // Numeric-ness is tested on the US-normalised form of the text for the current separator
        // mode.
        boolean isNumber = isNumeric(TaxVatGstCalculator.isSeparatorUS? noCommaStr : dotSeparatorToNoSeparator(str));

        if (isNumber) {
            return Util.addSeparator(str);
        }

        // split numbers to new string, against special string
        String newStr = "";
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i)) || str.charAt(i) == '.' || str.charAt(i) == ',') {
                newStr += str.charAt(i);
            } else {
                newStr += ";" + str.charAt(i) + ";";
            }
        }

        String[] arr = newStr.split(";");

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < arr.length; i++) {

            String tmp = arr[i];

            if ("".equals(tmp)) {
                continue;
            }

            // In US mode a piece ending in "." that already holds another "." loses the trailing
            // dot, so "1.5." stays "1.5" and a second decimal point is dropped.
            if (TaxVatGstCalculator.isSeparatorUS && tmp.endsWith(".")) {
                // remove the last character (dot)
                String str1 = tmp.substring(0, tmp.length() - 1);

                // check if more than one ".", Example: 400- . ; 400.+5
                int iDot = str1.indexOf(".");
                if (iDot > -1) {
                    tmp = str1;
                }
            }

            // The same rule as above, applied to the comma, the decimal mark in non-US mode.
            if (!TaxVatGstCalculator.isSeparatorUS && tmp.endsWith(",")) {
                // remove the last character (comma)
                String str1 = tmp.substring(0, tmp.length() - 1);

                // check if more than one ","
                int iComma = str1.indexOf(",");
                if (iComma > -1) {
                    tmp = str1;
                }
            }

            // Only pieces that start with a digit are formatted; operators and pieces that start
            // with "." or "," are appended unchanged.
            if (Character.isDigit(tmp.charAt(0))) {
                tmp = Util.addSeparator(tmp);
            }

            sb.append(tmp);
        }

        return sb.toString();
    }

    public static String dotSeparatorToNoSeparator(String input) {
        // Drops the "." grouping marks and makes "," the decimal point: "1.234,5" becomes
        // "1234.5".
        return input.replaceAll("\\.", "").replace(",", ".");
    }

    public static String dotSeparatorToCommaSeparator(String input) {
        // ";" holds the dots during the swap, because a direct swap would merge both marks:
        // "1.234,5" becomes "1,234.5".
        return input.replace(".", ";").replace(",", ".").replace(";", ",");
    }

    public static String commaSeparatorToDotSeparator(String input) {
        // The inverse swap, again through ";": "1,234.5" becomes "1.234,5".
        return input.replaceAll(",", ";").replace(".", ",").replace(";", ".");
    }

    /**
     * Accepts anything Double.parseDouble does, including "NaN", "Infinity", exponent forms and
     * surrounding whitespace.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch(NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * A file is attached only when content and fileName are both non-null, the API level is above
     * 18, and saveToFile succeeds; otherwise only the subject and body are sent. Any exception is
     * printed and no chooser is shown.
     */
    public static void sendEmail(Context context, String title, String body, String content, String fileName) {
        try {
            boolean hasAttach     = false;

            if (content != null && fileName != null) {
                // The attachment names the file as saveToFile writes it.
                fileName = safeFileName(fileName);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    boolean ret = saveToFile(context.getExternalCacheDir().getPath(), fileName, content);
                    if (ret) {
                        hasAttach = true;
                    }
                }
            }

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);

            if (hasAttach) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                Uri uri = Uri.fromFile(new File(context.getExternalCacheDir().getPath() + "/" + fileName));
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }

            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the folder (one level, via mkdir) and the file when they are missing, then
     * overwrites the file with content. It returns true only when the write finished; an
     * IOException returns false.
     */
    public static boolean saveToFile(String path, String fileName, String content) {
        boolean bRet = false;

        try {
            fileName = safeFileName(fileName);

            // Create folder
            File externalDir = new File(path);
            if (!externalDir.exists()) {
                externalDir.mkdir();
            }

            // Create file
            File file = new File(externalDir.getPath() + "/" + fileName);

            if (!file.exists() && externalDir.exists()) {
                file.createNewFile();
            }

            if(file.exists() && file.canWrite()) {

                // FileWriter without append truncates any earlier content, and try-with-resources
                // closes the writer even when the write fails.
                try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
                    bufferedWriter.write(content);
                }

                bRet = true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            bRet = false;
        }

        return bRet;
    }

    /**
     * Invalid filename characters become "_", so "a/b:c" gives "a_b_c".
     */
    private static String safeFileName(String fileName) {
        char[] invalidChars = { '\\', '/', ':', '*', '?', '"', '<', '>', '|', '\t', '\0', '\f', '`' , '\n', '\r'};
        for (int i = invalidChars.length -1; i >= 0; i--) {
            fileName = fileName.replace(invalidChars[i], '_');
        }
        return fileName;
    }

    public static void reset(Context context) {
        // Relaunches the caller's own activity class. With FLAG_ACTIVITY_CLEAR_TOP, an instance
        // already in the task has the activities above it cleared and is recreated.
        Intent startActivity = new Intent(context, context.getClass());
        startActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(startActivity);
    }

    public static String getCurrentDateTimeString(String pattern) {
        // Uses the default locale and time zone; an invalid pattern throws
        // IllegalArgumentException.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(new Date());
    }

    public static AlertDialog createFileOpenDialog(Context context, View layout, String title, int iconId, String message, String positiveButtonText, DialogInterface.OnClickListener positiveListener, String negaiveButtonText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        if (message != null) {
            builder.setMessage(message);
        }
        if (layout != null) {
            builder.setView(layout);
        }

        // A missing positive listener is replaced by one that cancels the dialog, and a missing
        // negative one by a no-op. The message and the custom layout are both optional.
        if (null == positiveListener) {
            positiveListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            };
        }
        builder.setPositiveButton(positiveButtonText, positiveListener);

        if (null == negativeListener) {
            negativeListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            };
        }
        builder.setNegativeButton(negaiveButtonText, negativeListener);

        builder.setInverseBackgroundForced(true);

        return builder.create();
    }

    /**
     * Must run before setContentView. A stored 1, which is also the default, selects dark; any
     * other value selects light. The window background is set to match the chosen theme.
     */
    public static void setTheme(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(Util.FINANCIAL_CALCULATORS, Context.MODE_PRIVATE);
        int theme = settings.getInt("THEME_INT", 1);
        if (theme == 1) {
            activity.getWindow().setBackgroundDrawableResource(R.color.background_material_dark);
            activity.setTheme(R.style.MyDarkTheme);
        } else {
            activity.getWindow().setBackgroundDrawableResource(R.color.background_material_light);
            activity.setTheme(R.style.MyLightTheme);
        }
    }
}
