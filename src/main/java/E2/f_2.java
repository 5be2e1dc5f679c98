package E2;

public final class f_2 {
    private f_2() {
    }

    /** True when the text is empty or only white space. */
    public static boolean l0(String text) {
        return text.isBlank();
    }
}
