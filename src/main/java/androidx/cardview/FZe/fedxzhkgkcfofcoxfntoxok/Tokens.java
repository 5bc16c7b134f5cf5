package androidx.cardview.FZe.fedxzhkgkcfofcoxfntoxok;

/**
 * Holds four fixed int constants and nothing else; the class has no behaviour.
 */
public final class Tokens {
  public static final int FIRST = 1140764135, SECOND = 557906850, THIRD = 157291805,
      FOURTH = -1378719299;
}
