/**
 * Stand-in for an outside platform library that the publisher linked into the game (a
 * distribution service's client, not part of MIDP and not this project's own logic). The game
 * calls init() once at start-up and submit(store) with the checkpoint store's name when the
 * story is completed, presumably to report that. No such service exists here, so both calls do
 * nothing and the game behaves as if the library had accepted them.
 */
final class Platform {
    private Platform() {
    }

    /**
     * Would connect the outside library; does nothing here.
     */
    static void init() {
    }

    /**
     * Would hand the named record store to the outside library; does nothing here.
     */
    static void submit(String store) {
    }
}
