/*
 * Holds one shared instance whose class setup hands seven se1 descriptors to cg1.i, and whose
 * encode method never returns normally.
 */
package unnamed;

public final class CodecRegistrar implements rj0 {
    public static final CodecRegistrar INSTANCE = new CodecRegistrar();

    static {
        // Each block pairs se1.class with an ae1 built from the next number, 1 through 7, and
        // pe1.DEFAULT; what cg1.i returns is not kept.
        Class<se1> type1 = se1.class;
        pe1 mode1 = pe1.DEFAULT;
        cg1.i(bn.q(type1, new ae1(1, mode1)));

        Class<se1> type2 = se1.class;
        pe1 mode2 = pe1.DEFAULT;
        cg1.i(bn.q(type2, new ae1(2, mode2)));

        Class<se1> type3 = se1.class;
        pe1 mode3 = pe1.DEFAULT;
        cg1.i(bn.q(type3, new ae1(3, mode3)));

        Class<se1> type4 = se1.class;
        pe1 mode4 = pe1.DEFAULT;
        cg1.i(bn.q(type4, new ae1(4, mode4)));

        Class<se1> type5 = se1.class;
        pe1 mode5 = pe1.DEFAULT;
        cg1.i(bn.q(type5, new ae1(5, mode5)));

        Class<se1> type6 = se1.class;
        pe1 mode6 = pe1.DEFAULT;
        cg1.i(bn.q(type6, new ae1(6, mode6)));

        Class<se1> type7 = se1.class;
        pe1 mode7 = pe1.DEFAULT;
        cg1.i(bn.q(type7, new ae1(7, mode7)));
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // Always throws the value bn.e builds from obj.
        throw bn.e(obj);
    }
}
