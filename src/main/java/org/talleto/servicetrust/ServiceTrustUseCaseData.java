/*
 * Carries a use case, its path and the user of minted tokens.
 */
package org.talleto.servicetrust;

public record ServiceTrustUseCaseData(String useCasePath, String trust, ServiceTrustUseCase useCase) {
}
