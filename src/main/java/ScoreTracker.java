/**
 * Tracks a labelled running total plus the best-scoring turn so far: recordIfBest keeps the
 * result, score and text of the highest score passed in, and addBest folds that best score into
 * the total.
 */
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
        // Since best starts at 0, a negative score is never recorded here, while a first score of
        // 0 is.
        best = 0;
        bestResult = 0;
        bestText = "";
    }

    public ScoreTracker(String name, int totalScore, int bestPoints, int bestResult, String bestText)
    {
        label = name;
        total = totalScore;
        best = bestPoints;
        this.bestResult = bestResult;
        this.bestText = bestText;
    }

    public ScoreTracker(ScoreTracker other)
    {
        // The copy takes the same label and text references and copies every int field.
        label = other.label;
        total = other.total;
        best = other.best;
        bestResult = other.bestResult;
        bestText = other.bestText;
    }

    public void recordIfBest(int result, int score, String text)
    {
        // Using >= lets a later turn with an equal score replace the stored best result and text.
        if(score >= best)
        {
            bestResult = result;
            best = score;
            bestText = text;
        }
    }

    public void addBest()
    {
        // best is not reset here, so each call adds it again; with best 7 and total 10, two calls
        // give 17 then 24.
        total += best;
    }

    public String label;
    public int total;
    public int best;
    public int bestResult;
    public String bestText;
}
