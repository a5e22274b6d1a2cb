/*
 * Sorts the characters of a text in place by passing a Java Callback to libc's qsort as its
 * comparator, then calls strchr on a literal and prints the text it returns.
 */
import com.dravivel.xFunction.*;

/** The README's example: libc's qsort sorts the characters of a text with a Java comparator. */
public class QsortExample {

    public static class Compare extends Callback {
        public String defineSignature() {
            return "int compare(CSTRING, CSTRING)";
        }

        // Each argument is the text from one element of the array on.
        int compare(String a, String b) {
            // qsort uses only the sign: negative, zero or positive as a's first character sorts
            // before, with or after b's.
            return a.charAt(0) - b.charAt(0);
        }
    }

    public static void main(String[] args) throws Exception {
        String text = args.length > 0 ? args[0] : "xfunction";
        Argument chars = new Argument(text, Argument.CSTRING);
        // The count is the text length and the element size is 1, so each character is one
        // element. chars is passed as the Argument itself, so that after the call its sorted bytes
        // can be read back with getValue.
        new xFunction("libc.so.6", "void qsort(CSTRING, long, long, QsortExample$Compare)")
                .invoke(new Object[] { chars, new Long(text.length()), new Long(1), new Compare() });
        System.out.println("sorted: " + chars.getValue());
        System.out.println("strchr: " + new xFunction("libc.so.6", "CSTRING strchr(CSTRING, int)")
                .invoke(new Object[] { "hello, world", new Integer(',') }));
    }
}
