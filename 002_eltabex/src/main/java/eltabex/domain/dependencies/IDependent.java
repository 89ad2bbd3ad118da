package eltabex.domain.dependencies;

/**
 * <p>Overview: An object that depends on other objects.</p>
 *
 * <p>Description: Implementations record their dependencies into a
 * DepSnapshot and return whether any of them were of interest to it.</p>
 *
 * @see DepSnapshot
 */
public interface IDependent {
    /**
     * Returns whether any recorded dependency was of interest; DepSnapshot.add uses this to keep
     * the parent link.
     */
    boolean takeDepSnapshot(DepSnapshot depSnapshot);
}
