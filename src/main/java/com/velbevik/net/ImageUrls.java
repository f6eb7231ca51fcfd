package com.velbevik.net;

import com.velbevik.tools.AppUtils;

/**
 * Helpers for image URL construction.
 * This class relies on AppUtils for small string checks.
 */
public final class ImageUrls
{
    public static String buildImageUrl(final int supplierId, final String filename)
    {
        return "https://cdn.travelapp.example/img/" + supplierId + "/original/" + encode(filename);
    }

    public static String encode(final String s)
    {
        try
        {
            // Blank names give "", so the URL ends in "/original/".
            if (AppUtils.isBlank(s))
                return "";

            byte[] bytes = s.getBytes("UTF-8");
            StringBuilder sb = new StringBuilder(bytes.length);

            // Definition of characters to encode
            //
            // '%' encoded as '%25'
            // ' ' encoded as '%20' (this is why there is no '+' in results)
            // non-ASCII encoded into UTF-8
            for (int i = 0; i < bytes.length; i++)
            {
                int c = bytes[i];

                // Java bytes are signed; e.g. -61 becomes 195 and is written as %C3.
                if (c < 0)
                    c = 256 + c;

                // Each matching byte becomes '%' plus two uppercase hex digits, e.g. "a<b" gives
                // "a%3Cb".
                if ((c <= 32) || (c >= 127) || (c == 34) || (c == 37) || (c == 60) || (c == 62) || (c == 32) || (c == 91) || (c == 92) || (c == 93) || (c == 94) || (c == 96) || (c == 123) || (c == 124) || (c == 125))
                    sb.append(String.format("%%%02X", c));
                else
                    sb.append((char)c);
            }

            return sb.toString();
        }
        catch (Exception ex)
        {
            // On failure the name is returned unencoded.
            return s;
        }
    }
};
