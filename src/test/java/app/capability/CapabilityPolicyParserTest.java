package app.capability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import admission.AdmissionPolicy;

import org.junit.Test;

public class CapabilityPolicyParserTest {

    @Test
    public void readsWebPageLimits() {
        AdmissionPolicy policy = CapabilityPolicyParser.parsePolicy("{\"schemaVersion\":1,\"features\":{\"webPage\":"
                + "{\"android\":{\"minApiLevel\":26,\"minTotalMemoryBytes\":2147483648,\"minAvailableMemoryBytes\":1000}}}}");
        assertEquals(26L, policy.minSdk);
        assertEquals(2147483648L, policy.minRamBytes);
        assertEquals(1000L, policy.minAvailableMemory);
    }

    @Test
    public void absentSectionsMeanNoLimits() {
        AdmissionPolicy policy = CapabilityPolicyParser.parsePolicy("{\"features\":{}}");
        assertEquals(0L, policy.minSdk);
        assertEquals(0L, policy.minRamBytes);
    }

    @Test
    public void rejectsOtherSchemaVersionsAndOversizedPolicies() {
        assertThrows(IllegalArgumentException.class, () -> CapabilityPolicyParser.parsePolicy("{\"schemaVersion\":2}"));
        StringBuilder big = new StringBuilder("{\"pad\":\"");
        while (big.length() <= 16 * 1024) {
            big.append("xxxxxxxxxx");
        }
        assertThrows(IllegalArgumentException.class, () -> CapabilityPolicyParser.parsePolicy(big.append("\"}").toString()));
    }
}
