// Small replacement of the ObjectBox 2.9.1 API used on aarch64, where no native library is served: only the members this app calls.
package io.objectbox;

/** A write to the store; here only carries the store to the cursor. */
public class Transaction {

    final BoxStore store;

    Transaction(BoxStore store) {
        this.store = store;
    }
}
