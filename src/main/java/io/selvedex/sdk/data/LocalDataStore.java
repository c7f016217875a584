/*
 * Declares no members; DatabaseHelper implements it and UserPropertyManager stores one as
 * dbHelper.
 */
package io.selvedex.sdk.data;

public interface LocalDataStore {
}
