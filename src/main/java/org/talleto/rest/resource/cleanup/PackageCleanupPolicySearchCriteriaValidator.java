/*
 * Bean Validation check that rejects package cleanup search criteria mixing a time-based condition
 * with the keep-last-N-versions count. initialize reads the threshold from the annotation once.
 * isValid then collects readable labels for each conflicting pair and, when their count reaches
 * the threshold, replaces the default violation with a message naming them.
 */
package org.talleto.rest.resource.cleanup;

import jakarta.annotation.Nonnull;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.HashSet;
import java.util.Set;

import org.talleto.rest.resource.cleanup.dto.PackageCleanupPolicySearchCriteriaDto;

public class PackageCleanupPolicySearchCriteriaValidator implements ConstraintValidator<ValidPolicySearchCriteria,
        PackageCleanupPolicySearchCriteriaDto> {
    /**
     * The threshold is compared with the number of distinct labels, which can only be 0, 2 or 3.
     */
    private int threshold;
    /**
     * The %s receives the labels joined with ", ".
     */
    private static final String MESSAGE = """
            Time-based and version-based conditions can't be used inclusively.
            Policy search criteria fields: %s cannot be greater than zero at the same time""";

    @Override
    public void initialize(ValidPolicySearchCriteria constraintAnnotation) {
        this.threshold = constraintAnnotation.threshold();
    }

    @Override
    public boolean isValid(PackageCleanupPolicySearchCriteriaDto packageCleanupPolicySearchCriteriaDto, ConstraintValidatorContext constraintValidatorContext) {
        // Null criteria pass here; whether they may be null is left to other constraints.
        if (packageCleanupPolicySearchCriteriaDto == null) {
            return true;
        }

        Set<String> fields = getFields(packageCleanupPolicySearchCriteriaDto);

        // Example: createdBeforeInMonths 6 and keepLastNVersions 3 give 2 labels. If
        // lastDownloadedBeforeInMonths is also 1, there are 3 labels, because the shared label is
        // stored once. HashSet order is unspecified, so the labels can appear in any order.
        if (fields.size() >= threshold) {
            String message = MESSAGE.formatted(String.join(", ", fields));
            // Without this, the annotation's default message would be reported as well as the
            // custom one.
            constraintValidatorContext.disableDefaultConstraintViolation();
            constraintValidatorContext.buildConstraintViolationWithTemplate(message).addConstraintViolation();
            return false;
        }

        return true;
    }

    @Nonnull
    private Set<String> getFields(PackageCleanupPolicySearchCriteriaDto searchCriteriaDto) {
        Set<String> fields = new HashSet<>();

        // A pair conflicts only when both values are positive; null and zero both count as unset.
        if (isGreaterThanZero(searchCriteriaDto.createdBeforeInMonths())
                && isGreaterThanZero(searchCriteriaDto.keepLastNVersions())) {
            fields.add("Packages Older Than");
            fields.add("Number Of Latest Versions To Keep");
        }

        if (isGreaterThanZero(searchCriteriaDto.lastDownloadedBeforeInMonths())
                && isGreaterThanZero(searchCriteriaDto.keepLastNVersions())) {
            fields.add("Packages Not Downloaded Since");
            fields.add("Number Of Latest Versions To Keep");
        }
        return fields;
    }

    /**
     * Null-safe, so absent JSON fields never cause an unboxing failure.
     */
    private boolean isGreaterThanZero(Integer value) {
        return value != null && value > 0;
    }
}
