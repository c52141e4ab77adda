package jalnoren.pki.spi.bootstrap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ServiceLoader;

/**
 * Small helper for selecting a {@link java.util.ServiceLoader} provider by explicit id with
 * fail-fast diagnostics.
 * <p>
 * This class is tiny and dependency-free so it can be reused by
 * {@link PkiBootstrap} for provider selection.
 * </p>
 */
public final class SpiSelector {

    /**
     * Functional interface to extract a stable provider id from a provider instance.
     *
     * @param <T> provider type
     */
    @FunctionalInterface
    public interface ProviderId<T> {
        String id(T provider);
    }

    /**
     * Throws even when reached by reflection.
     */
    private SpiSelector() {
        throw new AssertionError("No instances.");
    }

    /**
     * Select exactly one provider for {@code service}, optionally filtering by {@code requestedId}.
     *
     * <p>
     * If {@code requestedId} is {@code null}, selection is allowed only when exactly one
     * provider is discovered.
     * </p>
     *
     * @param service     service interface to load
     * @param requestedId requested provider id or {@code null}
     * @param idAccessor  accessor for provider ids (must not be {@code null})
     * @param <T>         provider type
     * @return the selected provider instance
     * @throws IllegalStateException if no provider matches, multiple match, or no provider is present
     */
    public static <T> T select(final Class<T> service, final String requestedId, final ProviderId<T> idAccessor) {
        Objects.requireNonNull(service, "service");
        Objects.requireNonNull(idAccessor, "idAccessor");

        // Uses the thread context class loader, so results depend on the calling thread.
        final ServiceLoader<T> loader = ServiceLoader.load(service);

        final List<T> providers = new ArrayList<>();
        // Iterating instantiates every provider, including ones not requested.
        for (final T p : loader) {
            providers.add(p);
        }

        // Checked before the id filter, so an empty class path reports no providers rather than an
        // unknown id.
        if (providers.isEmpty()) {
            throw new IllegalStateException("No providers found for service: " + service.getName());
        }

        if (requestedId != null) {
            final List<T> matches = new ArrayList<>();
            for (final T p : providers) {
                // A provider returning a null id never matches, since equals(null) is false.
                final String id = idAccessor.id(p);
                if (requestedId.equals(id)) {
                    matches.add(p);
                }
            }
            if (matches.isEmpty()) {
                throw new IllegalStateException(
                    "No provider found for service " + service.getName() + " with id '" + requestedId + "'."
                );
            }
            // Duplicate ids are rejected instead of taking the first, because ServiceLoader order
            // follows the class path.
            if (matches.size() > 1) {
                throw new IllegalStateException(
                    "Multiple providers found for service " + service.getName() + " with id '" + requestedId + "'."
                );
            }
            return matches.get(0);
        }

        // Without a requested id, a lone provider is chosen whatever its id.
        if (providers.size() == 1) {
            return providers.get(0);
        }

        throw new IllegalStateException(
            "Multiple providers found for service " + service.getName() + "; specify explicit selection."
        );
    }

}
