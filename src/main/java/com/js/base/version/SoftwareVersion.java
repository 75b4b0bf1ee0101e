/*
 * Parses version strings such as "1.10.0-rc.2+build5" and orders them by SemVer precedence.
 * Release numbers are compared one by one, with missing parts counting as 0. After that a
 * prerelease comes before the release, and then prerelease identifiers are compared.
 */
package com.js.base.version;

import java.util.Arrays;

/** A dotted release number with an optional SemVer prerelease; build metadata is ignored. */
final class SoftwareVersion implements Comparable<SoftwareVersion>
{
    private final long[] numbers;
    private final String[] prerelease;

    SoftwareVersion(String text)
    {
        // The pattern refuses null, empty parts and leading "v", so "1..2" throws. Build metadata
        // after "+" is matched and then dropped.
        if(text == null || !text.matches("[0-9]+(\\.[0-9]+)*(-[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*)?(\\+[0-9A-Za-z.-]*)?"))
            throw new IllegalArgumentException("Not a version: " + text);
        String version = text.split("\\+", 2)[0];
        int dash = version.indexOf('-');
        String release = dash < 0 ? version : version.substring(0, dash);
        prerelease = dash < 0 ? new String[0] : version.substring(dash + 1).split("\\.");
        try
        {
            // A part too large for a long, such as twenty nines, throws here and is rethrown as
            // IllegalArgumentException.
            numbers = Arrays.stream(release.split("\\.")).mapToLong(Long::parseLong).toArray();
        }
        catch(NumberFormatException error)
        {
            throw new IllegalArgumentException("Not a version: " + text, error);
        }
    }

    boolean isPrerelease()
    {
        return prerelease.length > 0;
    }

    @Override
    public int compareTo(SoftwareVersion other)
    {
        // Missing parts count as 0, so "1.2" and "1.2.0" compare as equal.
        for(int i = 0; i < Math.max(numbers.length, other.numbers.length); i++)
        {
            int result = Long.compare(i < numbers.length ? numbers[i] : 0, i < other.numbers.length ? other.numbers[i] : 0);
            if(result != 0)
                return result;
        }
        if(isPrerelease() != other.isPrerelease())
            return isPrerelease() ? -1 : 1;
        for(int i = 0; i < Math.min(prerelease.length, other.prerelease.length); i++)
        {
            int result = compareIdentifiers(prerelease[i], other.prerelease[i]);
            if(result != 0)
                return result;
        }
        // When all shared identifiers are equal, the shorter list comes first: "1.0.0-alpha" comes
        // before "1.0.0-alpha.1".
        return Integer.compare(prerelease.length, other.prerelease.length);
    }

    private static int compareIdentifiers(String left, String right)
    {
        boolean leftNumeric = left.matches("[0-9]+"), rightNumeric = right.matches("[0-9]+");
        if(leftNumeric && rightNumeric)
            return new java.math.BigInteger(left).compareTo(new java.math.BigInteger(right));
        if(leftNumeric != rightNumeric)
            return leftNumeric ? -1 : 1;
        // Plain String order by character value, so "RC" comes before "alpha".
        return left.compareTo(right);
    }
}
