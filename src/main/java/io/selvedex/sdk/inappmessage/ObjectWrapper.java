/*
 * Wraps any object, including null, so that equality and hashing follow the wrapped value. Two
 * wrappers are equal when both hold null or their objects are equal.
 */
package io.selvedex.sdk.inappmessage;

public final class ObjectWrapper {

    public final Object object;

    public ObjectWrapper(final Object object) {
        this.object = object;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        // Comparing exact classes keeps a wrapper from ever equaling a raw object of the wrapped
        // type.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        final ObjectWrapper that = (ObjectWrapper) object;

        return this.object == null ? that.object == null : this.object.equals(that.object);
    }

    @Override
    public int hashCode() {
        // A null value hashes to 0, which matches equals: two wrappers of null are equal and share
        // a hash.
        return this.object == null ? 0 : this.object.hashCode();
    }

    @Override
    public String toString() {
        return "DisplayCutoutCompat{" +
                object +
                '}';
    }
}
