/*
 * Checks that the policy key in a request's path equals the one in its body, answering 400 through
 * BadRequestException when they differ.
 */
package org.talleto.rest.cleanup.policies;

import lombok.experimental.UtilityClass;

import org.talleto.rest.exception.BadRequestException;

@UtilityClass
public class PolicyRequestValidationUtils {

    public void validatePolicyKeys(String pathPolicyKey, String bodyPolicyKey) {
        // The comparison is exact and case-sensitive: "a" and "A" differ.
        if (!pathPolicyKey.equals(bodyPolicyKey)) {
            throw new BadRequestException("Policy key in the path (" + pathPolicyKey
                    + ") differs from the policy key in the body (" + bodyPolicyKey + ")");
        }
    }
}
