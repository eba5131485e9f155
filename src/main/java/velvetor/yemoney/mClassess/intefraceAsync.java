/*
 * Callback interface that hands back a result string with its type.
 */
package velvetor.yemoney.mClassess;

public interface intefraceAsync {

	 void proccessFinish(String string, String type);

}
