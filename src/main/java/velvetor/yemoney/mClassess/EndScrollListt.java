package velvetor.yemoney.mClassess;

/**
 * The chat list's end-of-rows listener: the chat is kept scrolled to its newest (last) row and
 * asks for newer messages there, so it behaves as EndScrollList.
 */
public abstract class EndScrollListt extends EndScrollList {
}
