/*
 * Generates random arithmetic exercises and evaluates them. generateExerciseOfDifficultyLevel
 * builds a string of numbers from 1 to 10 joined by +, - and *, with at most one bracket pair at
 * the hard level, and solveExerciseWithPlusMinusMultiplicationSignsAndOneBracketedPartMax computes
 * its integer value. The solver first replaces the single bracket pair by its value, then rewrites
 * minus signs so the string splits on + into signed summands. Last, it multiplies the factors
 * within each summand and adds the products, which gives * precedence over + and -. The solver
 * handles neither nested nor multiple brackets, and the generator never produces them.
 */
package de.zentanor.alarmclock.ui.mathealarmclock;

import java.util.Random;

class Exercisor {

    /**
     * Example: "3 - (2 * 4)" loses its spaces, the bracket becomes 8 to give "3-8", the summands
     * are "3" and "-8", and the result is -5.
     */
    public int solveExerciseWithPlusMinusMultiplicationSignsAndOneBracketedPartMax(String exerciseWithOneBracketedPartMax) {
        String exerciseWithOneBracketedPartMaxSpacesExtracted = exerciseWithOneBracketedPartMax.replace(" ", "");

        String exerciseWithoutBrackets = resolveBracket(exerciseWithOneBracketedPartMaxSpacesExtracted);
        String [] summands = splitExerciseWithoutBracketsIntoSummands(exerciseWithoutBrackets);

        int sumValue = 0;

        for (String numberOrProduct : summands) {
            int numberOrProductValue = resolveProduct(numberOrProduct);
            sumValue += numberOrProductValue;
        }

        return sumValue;
    }

    private String resolveBracket(String exerciseWithOneBracketedPartMax) {
        String exerciseWithBracketedPartResolved;
        // Only the first '(' and the first ')' are used, so the input may hold one non-nested
        // bracket pair; the inner part is solved by a recursive call.
        if (exerciseWithOneBracketedPartMax.contains("(") ) {
            int indexOfOpeningBracket = exerciseWithOneBracketedPartMax.indexOf("(");
            int indexOfClosingBracket = exerciseWithOneBracketedPartMax.indexOf(")");
            String subExercise = exerciseWithOneBracketedPartMax.substring(indexOfOpeningBracket+1, indexOfClosingBracket);
            int subExerciseValue = solveExerciseWithPlusMinusMultiplicationSignsAndOneBracketedPartMax(subExercise);
            // A negative inner value would leave "+-" or "--" after substitution, and the
            // replacements fold these signs: "5-(2-7)" becomes "5--5", then "5+5", which gives 10.
            String subExerciseValueString = String.valueOf(subExerciseValue);

            //fix '+-' issue
            exerciseWithBracketedPartResolved = exerciseWithOneBracketedPartMax.
                    replace("(" + subExercise + ")", subExerciseValueString).
                    replace("+-", "-").
                    replace("--", "+");
        } else {
            exerciseWithBracketedPartResolved = exerciseWithOneBracketedPartMax;
        }
        return exerciseWithBracketedPartResolved;
    }

    private String [] splitExerciseWithoutBracketsIntoSummands(String exerciseWithoutBrackets) {
        // A minus right after * belongs to the factor, so it is hidden as "MINUS" before every
        // other '-' becomes "+-", which turns each subtraction into a signed summand. Example:
        // "2*-3-4" becomes "2*MINUS3+-4", splits into "2*MINUS3" and "-4", and then "2*-3" is
        // restored.
        String exerciseWithWrittenMinuses = exerciseWithoutBrackets.replace("*-", "*MINUS");
        exerciseWithWrittenMinuses = exerciseWithWrittenMinuses.replace("-", "+-");

        // An exercise that starts with '-', such as "-3+2" after a negative bracket, would
        // otherwise split into an empty first summand, which Integer.valueOf cannot parse.
        if (exerciseWithWrittenMinuses.charAt(0) == '+') {
            //removes first char which is the unnecessary '+'
            exerciseWithWrittenMinuses = exerciseWithWrittenMinuses.substring(1);
        }
        String[] summandsWithWrittenMinus = exerciseWithWrittenMinuses.split("[+]");	// split method expects a Regular Expression as input
        int numberOfSummands = summandsWithWrittenMinus.length;
        String[] summands = new String[numberOfSummands];
        int i = 0;
        for (String s : summandsWithWrittenMinus) {
            String summand = s.replace("MINUS", "-");
            summands[i] = summand;
            i++;
        }

        return summands;
    }

    /**
     * Multiplies the factors of one summand, starting from 1; a summand without '*' is a single
     * factor, so "-8" gives -8 and "2*-3" gives -6. Any text that is not a number makes
     * Integer.valueOf throw NumberFormatException.
     */
    private int resolveProduct(String numberOrProduct) {
        int productValue = 1;
        String [] factors = numberOrProduct.split("[*]");	// split method expects a Regular Expression as input

        for (String factor: factors) {
            int factorValue = Integer.valueOf(factor);
            productValue *= factorValue;
        }

        return productValue;
    }

    /**
     * Levels 0, 10 and 20 select easy, medium and hard, and any other value is treated as easy.
     * Every term is drawn from 1 to 10, and each operator comes from
     * getRandomOperatorForDifficultyLevel with the same level.
     */
    public String generateExerciseOfDifficultyLevel(int difficultyLevel) {
        Random rand = new Random();

        boolean easy = false;
        boolean medium = false;

        switch (difficultyLevel) {
            case 0:
                easy = true;
                break;
            case 10:
                medium = true;
                break;
            case 20:
                //do nothing
                break;
            default:
                easy = true;
                break;
        }

        String potentialOpeningBracket1 = "";
        String potentialOpeningBracket2 = "";
        String potentialClosingBracket1 = "";
        String potentialOpeningBracket3 = "";
        String potentialClosingBracket2 = "";
        String potentialOpeningBracket4 = "";
        String potentialClosingBracket3 = "";
        String potentialClosingBracket4 = "";

        int term_1 = rand.nextInt(10) + 1;
        int term_2 = rand.nextInt(10) + 1;
        int term_3 = rand.nextInt(10) + 1;
        int term_4 = rand.nextInt(10) + 1;
        int term_5 = rand.nextInt(10) + 1;

        String operation_1 = getRandomOperatorForDifficultyLevel(difficultyLevel);
        String operation_2 = getRandomOperatorForDifficultyLevel(difficultyLevel);
        String operation_3 = getRandomOperatorForDifficultyLevel(difficultyLevel);
        String operation_4 = getRandomOperatorForDifficultyLevel(difficultyLevel);

        int numberOfPossibleOpeningBracketsOnHard = 5;
        // Five outcomes: 0 to 3 wrap one of the four adjacent term pairs in brackets, and 4 leaves
        // the exercise unbracketed, so at most one pair exists, as the solver requires. The draw
        // happens at every level, but only the hard branch uses it.
        int randomNumberToChooseBracket = rand.nextInt(numberOfPossibleOpeningBracketsOnHard);

        switch (randomNumberToChooseBracket) {
            case 0:
                potentialOpeningBracket1 = "(";
                potentialClosingBracket1 = ")";
                break;
            case 1:
                potentialOpeningBracket2 = "(";
                potentialClosingBracket2 = ")";
                break;
            case 2:
                potentialOpeningBracket3 = "(";
                potentialClosingBracket3 = ")";
                break;
            case 3:
                potentialOpeningBracket4 = "(";
                potentialClosingBracket4 = ")";
                break;
            default:
                //do nothing
                break;
        }

        String exercise;
        // Easy uses three terms, medium four and hard five; bracket choice 1 at the hard level
        // gives a form such as "4*(7-2)+3*9".
        if (easy) {
            exercise = "" + term_1 + operation_1  + term_2 + operation_2 + term_3;
        } else if (medium) {
            exercise = "" + term_1 + operation_1 + term_2 + operation_2 + term_3 + operation_3 + term_4;
        } else {
            //hard
            exercise =
                    potentialOpeningBracket1 + term_1 + operation_1  +
                            potentialOpeningBracket2 + term_2 + potentialClosingBracket1 + operation_2 +
                            potentialOpeningBracket3 + term_3 + potentialClosingBracket2 + operation_3 +
                            potentialOpeningBracket4 + term_4 + potentialClosingBracket3 + operation_4 +
                            term_5 + potentialClosingBracket4;
        }
        return exercise;
    }

    /**
     * Easy draws + or - with equal odds. Medium maps four outcomes to +, -, *, +, so + comes half
     * the time; hard maps them to +, -, *, *, so * comes half the time. A new Random is created on
     * each call.
     */
    private String getRandomOperatorForDifficultyLevel(int difficultyLevel) {
        Random rand = new Random();

        boolean easy = false;
        boolean medium = false;

        switch (difficultyLevel) {
            case 0:
                easy = true;
                break;
            case 10:
                medium = true;
                break;
            case 20:
                //do nothing
                break;
            default:
                easy = true;
                break;
        }

        String operator;
        if (easy) {
            switch (rand.nextInt(2)) {
                case 0:
                    operator = "+";
                    break;
                default:
                    operator = "-";
                    break;
            }
        } else if (medium) {
            switch (rand.nextInt(4)) {
                case 0:
                    operator = "+";
                    break;
                case 1:
                    operator = "-";
                    break;
                case 2:
                    operator = "*";
                    break;
                default:
                    operator = "+";
                    break;
            }
        } else {
            //hard
            switch (rand.nextInt(4)) {
                case 0:
                    operator = "+";
                    break;
                case 1:
                    operator = "-";
                    break;
                case 2:
                    operator = "*";
                    break;
                default:
                    operator = "*";
                    break;
            }
        }

        return operator;
    }
}
