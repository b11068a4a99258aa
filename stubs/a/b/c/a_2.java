// Stand-in for socket.io's emitter: only its listener type.
package a.b.c;

public class a_2 {

    public interface a_3 {
        void a(Object... args);
    }
}
