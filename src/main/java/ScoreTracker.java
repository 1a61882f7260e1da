public class ScoreTracker
{

    public ScoreTracker()
    {
        this("");
    }

    public ScoreTracker(String name)
    {
        label = name;
        total = 0;
        best = 0;
        bestId = 0;
        bestName = "";
    }

    public ScoreTracker(String name, int totalScore, int bestScore, int bestTurn, String bestCombo)
    {
        label = name;
        total = totalScore;
        best = bestScore;
        bestId = bestTurn;
        bestName = bestCombo;
    }

    /**
     * Copies field by field; the strings are shared, which is harmless since they cannot change.
     */
    public ScoreTracker(ScoreTracker other)
    {
        label = other.label;
        total = other.total;
        best = other.best;
        bestId = other.bestId;
        bestName = other.bestName;
    }

    public void recordIfBest(int turn, int score, String combo)
    {
        // Using >= lets a later turn with an equal score replace the stored best turn and combo.
        if(score >= best)
        {
            bestId = turn;
            best = score;
            bestName = combo;
        }
    }

    /**
     * Adds the current best into the total without resetting it, so each extra call counts it
     * again.
     */
    public void addBest()
    {
        total += best;
    }

    public String label;
    public int total;
    public int best;
    public int bestId;
    public String bestName;
}
