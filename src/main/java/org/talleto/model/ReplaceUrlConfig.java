package org.talleto.model;

import lombok.Data;

@Data
public class ReplaceUrlConfig {
    private String oldBaseUrl;
    private String newBaseUrl;
}
