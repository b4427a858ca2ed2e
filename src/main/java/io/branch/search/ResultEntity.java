package io.branch.search;

/**
 * The displayable parts of a link result.
 */
public interface ResultEntity {
    String getName();

    String getDescription();

    String getImageUrl();

    String getDestinationPackageName();
}
