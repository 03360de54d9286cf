/*
 * Callback the send paths call once a transaction is signed.
 */
package ai.pridatra.hd;

interface TransactionProgress {
  void onGenerated(String message) throws Exception;
}
