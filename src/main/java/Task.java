/**
 * A job in which the unit plot target works for the plot source that sent it. The game advances
 * running tasks by one a pass; a task lasts 1050 passes.
 */
public class Task {
    private Townsmen5 game;
    int kind;
    Plot target;
    Plot source;
    //passes done
    int passes = 0;

    public Task(Townsmen5 game, int kind, Plot target, Plot source) {
        this.game = game;
        this.kind = kind;
        this.target = target;
        this.source = source;
    }

    public void start() {
        source.busy = true;
        source.marked = true;
    }

    /**
     * Advances the task by one pass and returns true when it has ended. A type 10 source shows
     * its progress in percent in stock[9] and brings back yieldFor(level); a type 14 source uses
     * one of resource 11 and rises one level, to 2 at most.
     */
    boolean update() {
        passes++;
        if (source.type == 10) {
            source.stock[9] = passes * 100 / 1050;
        }
        if (passes < 1050) {
            return false;
        }
        // The source stays busy while another of its tasks runs.
        boolean running = false;
        for (int k = 0; k < game.tasks.size(); k++) {
            if (game.tasks.elementAt(k) != this && game.tasks.elementAt(k).source == source) {
                running = true;
            }
        }
        source.busy = running;
        source.marked = running;
        if (source.type == 10) {
            source.stock[9] = 0;
            int[] found = game.panel.yieldFor(source.level);
            for (int r = 0; r < 13; r++) {
                game.store(r, found[r]);
            }
            game.panel.addCollected(found);
        } else if (source.type == 14) {
            if (game.townHall.stock[11] > 0) {
                game.townHall.stock[11]--;
                if (source.level < 2) {
                    source.level++;
                }
            }
        }
        return true;
    }
}
