package org.talleto.descriptor.property;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One system property kept in the central config; several values are joined with {@code ,}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SystemPropertyDescriptor {
    private String key;
    private String value;
}
