/*
 * Static checks that judge a PIN string by its character classes and by repeated or sequential
 * runs. The isAll methods need the whole string to match a pattern. The contains methods need only
 * one matching character. The run checks share isPartiallyTransitional, which takes a comparator
 * that decides whether two neighbouring characters continue a run.
 */
package com.valvodex.companion.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PINUtils {

    /**
     * Walks two indices inward comparing mirrored characters; "1221" matches at 0/3 and 1/2 and
     * gives true, an empty string gives false and null throws.
     */
    public static boolean isPalindrome(String pin) {
        int pinLen = pin.length();
        if (pinLen == 0)
            return false;
        if (pinLen == 1)
            return true;

        int p1 = 0, p2 = pinLen - 1;
        while (p1 < p2) {
            if (pin.charAt(p1) != pin.charAt(p2))
                return false;
            p1++;
            p2--;
        }
        return true;
    }


    public static boolean isAllDigits(String pin) {
        // Pattern.matches must match the whole string, and + needs one character, so an empty
        // string is false as well as null.
        return (pin != null) && Pattern.matches("^\\d+$", pin);
    }


    public static boolean isAllLetters(String pin) {
        return (pin != null) && Pattern.matches("^[a-zA-Z]+$", pin);
    }

    public static boolean isAllLowerCase(String pin) {
        return (pin != null) && Pattern.matches("^[a-z]+$", pin);
    }

    public static boolean isAllUpperCase(String pin) {
        return (pin != null) && Pattern.matches("^[A-Z]+$", pin);
    }

    public static boolean containsLowerCase(String pin) {
        return contains(pin, "[a-z]+");
    }

    public static boolean containsUpperCase(String pin) {
        return contains(pin, "[A-Z]+");
    }

    public static boolean containsDigits(String pin) {
        return contains(pin, "\\d+");
    }

    public static boolean containsSpecialCharacters(String pin) {
        // Any character outside ASCII letters and digits counts, including spaces and non-ASCII
        // letters.
        return contains(pin, "[^a-z0-9A-Z]+");
    }

    private static boolean contains(String pin, String regex) {
        if (pin == null)
            return false;

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(pin);
        return matcher.find();
    }

    public static boolean isPartiallyIncreasing(String pin, int minimumSequenceLength) {
        return isPartiallyTransitional(
                pin, minimumSequenceLength,
                new ESCharacterComparator() {
                    @Override
                    public boolean compare(char previous, char current) {
                        // Compares character codes, so '3' then '4' counts, and so does 'a' then
                        // 'b'.
                        return previous == (char) (current - 1);
                    }
                }
        );
    }

    public static boolean isPartiallyDecreasing(String pin, int minimumSequenceLength) {
        return isPartiallyTransitional(pin, minimumSequenceLength,
                new ESCharacterComparator() {
                    @Override
                    public boolean compare(char previous, char current) {
                        return previous == (char) (current + 1);
                    }
                }
        );
    }

    /**
     * Slides a window of minimumSequenceLength characters over the pin and returns true as soon as
     * every neighbouring pair in one window passes the comparator. For "91234" with length 3 and
     * the increasing comparator, window 0 fails at 9,1, and window 1 passes 1,2 and 2,3.
     */
    private static boolean isPartiallyTransitional(String pin, int minimumSequenceLength,
                                                  ESCharacterComparator comparator) {
        if (pin == null || minimumSequenceLength > pin.length() || pin.length() < 2)
            return false;

        int loopIterations = pin.length() - minimumSequenceLength + 1;
        // A length of 1 or less needs no pairs, so the inner loop never runs and the result is
        // false.
        int requiredPairs = minimumSequenceLength - 1;
        for (int i = 0; i < loopIterations; i++) {
            int numberOfValidDoubleChar = 0;
            for (int j = 0; j < requiredPairs; j++) {
                char currentChar = pin.charAt(i + j);
                char nextChar = pin.charAt(i + j + 1);
                if (comparator.compare(currentChar, nextChar)) {
                    numberOfValidDoubleChar++;
                    if (numberOfValidDoubleChar >= requiredPairs)
                        return true;
                } else {
                    break;
                }
            }
        }
        return false;
    }

    public static boolean isPartiallyEquals(String pin, int minimumSequenceLength) {
        // Matches a run of one repeated character, as "4777" does for length 3.
        return isPartiallyTransitional(pin, minimumSequenceLength,
                (previous, current) -> (previous == current));
    }

    /**
     * From each start holding a block of minimumSequenceLength equal characters, counts the
     * following blocks that are also uniform and follow the previous block by the comparator. With
     * "111222333", length 3 and the increasing comparator, the run from 0 counts 2 blocks, and the
     * result is 3 because the first block is added; with no chain it is 0.
     */
    private static int partiallySequenceTransitionalCount(String pin, int minimumSequenceLength,
                                                          ESCharacterComparator comparator) {
        if (pin == null || minimumSequenceLength > pin.length() || pin.length() < 1)
            return 0;

        int loopIterations = pin.length() - minimumSequenceLength + 1;
        int maxValue = 0;
        for (int i = 0; i < loopIterations; i++) {
            int currentNum = 0;
            boolean found = isStringEquals(pin, i, minimumSequenceLength);
            if (found) {
                int runStart = i + minimumSequenceLength;
                // loopIterations is one past the last start where a full block fits, so each block
                // checked stays inside the string.
                while (runStart < loopIterations) {
                    if (!isStringEquals(pin, runStart, minimumSequenceLength))
                        break;

                    if (!comparator.compare(pin.charAt(runStart - minimumSequenceLength),
                            pin.charAt(runStart)))
                        break;
                    runStart += minimumSequenceLength;
                    currentNum++;
                }
            }
            maxValue = (currentNum > maxValue) ? currentNum : maxValue;
        }
        return (maxValue > 0) ? maxValue + 1 : maxValue;
    }

    /**
     * True when the length characters from startIndex all equal the first; the caller keeps
     * startIndex plus length within bounds.
     */
    private static boolean isStringEquals(String pin, int startIndex, int length) {
        char start = pin.charAt(startIndex);
        int sameCharCount = 1;
        for (int i = 1; i < length; i++) {
            if (start != pin.charAt(i + startIndex))
                break;
            sameCharCount++;
        }
        return sameCharCount >= length;
    }

    private interface ESCharacterComparator {
        boolean compare(char previous, char current);
    }
}
