/*
 * Request options for removing trashcan times; Bean Validation treats null as valid for these
 * constraints, so each may be omitted, and EMPTY leaves all three null.
 */
package org.talleto.repo.service.trash.rdtt;

import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;

import lombok.Data;

/**
 * Options of the task; a null option takes its default.
 */
@Data
public class RemoveDirsTrashcanTimeRequestModel {

    public static final RemoveDirsTrashcanTimeRequestModel EMPTY = new RemoveDirsTrashcanTimeRequestModel();

    @Positive
    private Integer batchSize;
    @PositiveOrZero
    private Long pauseBetweenBatchesMs;
    @Positive
    private Integer batchesCount;
}
