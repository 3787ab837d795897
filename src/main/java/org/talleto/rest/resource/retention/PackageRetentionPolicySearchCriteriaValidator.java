/*
 * Rejects package retention search criteria that combine a version-count limit with an age or
 * last-download limit. initialize copies the threshold from the ValidPolicySearchCriteria
 * annotation. isValid then collects the names of conflicting fields and, if enough are found,
 * replaces the default message with one that lists them.
 */
package org.talleto.rest.resource.retention;

import jakarta.annotation.Nonnull;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.HashSet;
import java.util.Set;

import org.talleto.rest.resource.retention.dto.PackageRetentionPolicySearchCriteriaDto;

public class PackageRetentionPolicySearchCriteriaValidator implements
        ConstraintValidator<ValidPolicySearchCriteria, PackageRetentionPolicySearchCriteriaDto> {
    /**
     * This is the minimum number of conflicting field names that fails validation. Zero or below
     * makes every non-null DTO invalid, since even an empty set reaches it.
     */
    private int threshold;
    private final static String MESSAGE = """
            Time-based and version-based conditions can't be used inclusively.
            Policy search criteria fields: %s cannot be greater than zero at the same time""";


    @Override
    public void initialize(final ValidPolicySearchCriteria constraintAnnotation) {
        this.threshold = constraintAnnotation.threshold();
    }

    @Override
    public boolean isValid(final PackageRetentionPolicySearchCriteriaDto packageRetentionPolicySearchCriteriaDto,
                           final ConstraintValidatorContext constraintValidatorContext) {
        // A null DTO counts as valid, which leaves null checks to other constraints.
        if (packageRetentionPolicySearchCriteriaDto == null) return true;
        Set<String> fields = getFields(packageRetentionPolicySearchCriteriaDto);
        if (fields.size() >= threshold) {
            String message = MESSAGE.formatted(String.join(", ", fields));
            // Disabling the default violation keeps only the formatted message, so the error names
            // the exact fields rather than static text.
            constraintValidatorContext.disableDefaultConstraintViolation();
            constraintValidatorContext.buildConstraintViolationWithTemplate(message).addConstraintViolation();
            return false;
        }
        return true;
    }

    @Nonnull
    private Set<String> getFields(final PackageRetentionPolicySearchCriteriaDto searchCriteriaDto) {
        Set<String> fields = new HashSet<>(); //both conflicting fields are named in the error message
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

    private boolean isGreaterThanZero(final Integer value) {
        return value != null && value > 0;
    }
}
