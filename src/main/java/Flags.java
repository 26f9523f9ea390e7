/**
 * The crafting recipes, indexed by recipe number: the item each recipe makes, its ingredients with
 * the amount of each, and whether the player has learned it (script command 'n' sets the flag, a
 * new game clears it, the save keeps it). The crafting list shows the learned recipes.
 */
final class Flags {
    /** Item id made by each recipe. */
    static final int[] recipeItems = {0};
    /** Item ids of each recipe's ingredients; each must be in the item table. */
    static final int[][] ingredientIds = {{3}};
    /** Amount of each ingredient, parallel to ingredientIds; never 0. */
    static final int[][] ingredientAmounts = {{2}};
    /** Whether each recipe is learned. */
    static final boolean[] recipeLearned = new boolean[recipeItems.length];
}
