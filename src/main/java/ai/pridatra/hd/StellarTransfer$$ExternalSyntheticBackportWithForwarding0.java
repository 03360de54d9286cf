/*
 * An empty public final class with no fields, constructors or methods.
 */
package ai.pridatra.hd;

public final /* synthetic */ class StellarTransfer$$ExternalSyntheticBackportWithForwarding0 {
}
