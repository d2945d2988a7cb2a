/*
 * Holds an IPv4 address, an id and a token that the constructor has checked. Any failing check
 * throws IllegalArgumentException, so every instance has three non-null values. matches compares
 * all three with another endpoint.
 */
package app.cache.net;

public final class LanEndpoint {
    public final String address;
    public final String id;
    public final String token;

    public LanEndpoint(String str, String str2, String str3) {
        // Only dotted IPv4 addresses whose first octet is not 0, 127 or 224 and above are accepted.
        if (str != null && str.length() <= 15) {
            // Limit -1 keeps empty parts, so "1.2.3." splits into four parts with an empty last
            // one and is rejected.
            String[] split = str.split("\\.", -1);
            if (split.length == 4) {
                boolean valid = true;
                int firstOctet = 0;
                for (int i = 0; i < 4; i++) {
                    String str4 = split[i];
                    // Each octet has 1 to 3 digits with no leading zero, so "01" fails; the regex
                    // check comes before parseInt, so parsing cannot fail.
                    if (!str4.matches("0|[1-9][0-9]{0,2}")) {
                        valid = false;
                        break;
                    }
                    int octet = Integer.parseInt(str4);
                    // Three digits can still go past 255, as in 300.
                    if (octet > 255) {
                        valid = false;
                        break;
                    }
                    if (i == 0) {
                        firstOctet = octet;
                    }
                }
                if (valid && firstOctet > 0 && firstOctet < 224 && firstOctet != 127 && str2 != null && str3 != null) {
                    this.address = str;
                    this.id = str2;
                    this.token = str3;
                    return;
                }
            }
        }
        throw new IllegalArgumentException("external LAN endpoint");
    }

    public final boolean matches(LanEndpoint o) {
        // A null argument gives false.
        return o != null && this.address.equals(o.address) && this.id.equals(o.id) && this.token.equals(o.token);
    }

}
