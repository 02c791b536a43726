/*
 * Encodes characters as small values, one per character, and collects them in a buffer that is
 * handed to c_2.f whenever its length reaches a multiple of three. After each flush, a j_2.h
 * result other than 3 calls input.n(0) and stops the loop. e then settles any leftover values.
 */
package j5;

final class n_2 extends c_2 {

    @Override
    public void a(h_2 input) {
        StringBuilder buffer = new StringBuilder();

        while (input.h()) {
            char c = input.c();
            input.f++;

            c(c, buffer);

            // values are written out in blocks of three
            if (buffer.length() % 3 != 0) {
                continue;
            }

            c_2.f(input, buffer);

            int count = j_2.h(input.d(), input.f, 3);
            if (count != 3) {
                input.n(0);
                break;
            }
        }

        e(input, buffer);
    }

    @Override
    int c(char c, StringBuilder buffer) {
        // '\r', '*', '>' and space give 0 to 3, digits give 4 to 13 and capitals give 14 to 39, so
        // '7' gives 11 and 'C' gives 67 - 65 + 14 = 16.
        switch (c) {
            case '\r':
                buffer.append((char) 0);
                break;
            case '*':
                buffer.append((char) 1);
                break;
            case '>':
                buffer.append((char) 2);
                break;
            case ' ':
                buffer.append((char) 3);
                break;
            default:
                if (c >= '0' && c <= '9') {
                    buffer.append((char) (c - 48 + 4));
                } else {
                    if (c < 'A' || c > 'Z') {
                        j_2.c(c);
                    }
                    buffer.append((char) (c - 65 + 14));
                }
        }
        return 1;
    }

    @Override
    void e(h_2 input, StringBuilder buffer) {
        input.o();

        int available = input.g().a() - input.a();
        int count = buffer.length();
        // f rose by one per character read, so subtracting the buffered count steps it back over
        // the characters whose values were not flushed.
        input.f -= count;

        // 254 is written unless f() and available are equal and both at most 1, so 1 and 1 skip it
        // while 0 and 1 write it.
        if (input.f() > 1 || available > 1 || input.f() != available) {
            input.q((char) 254);
        }
        if (input.e() < 0) {
            input.n(0);
        }
    }

    @Override
    public int d() {
        return 3;
    }
}
