package com.soldenor.secretsmanagement.api;

/**
 * Factory which returns secrets as objects of type <code>T</code>
 */
public interface SecretsFactoryBean<T> {
    /**
     * Gets the object this factory holds.
     *
     * @return The object held by this factory
     */
    T getObject();

    /**
     * Gets the type of object that this factory creates.
     *
     * @return The <code>java.lang.Class</code> this factory knows how to map.
     */
    Class<?> getObjectType();

    /**
     * Is this bean a singleton or not?
     *
     * @return <code>true</code> if it is a singleton,
     *         <code>false</code> otherwise.
     */
    boolean isSingleton();
}
