/*
 * Checks the solver on expressions that use precedence, one bracketed part, a leading minus and
 * spaces. It also checks the generator's output shape for each difficulty level over 300 samples,
 * feeding every hard exercise back into the solver.
 */
package de.zentanor.alarmclock.ui.mathealarmclock;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExercisorTest {

    private final Exercisor exercisor = new Exercisor();

    private int solve(String exercise) {
        return exercisor.solveExerciseWithPlusMinusMultiplicationSignsAndOneBracketedPartMax(exercise);
    }

    @Test
    public void solvesWithMultiplicationFirstBracketsSignsAndSpaces() {
        assertEquals(14, solve("2+3*4"));
        assertEquals(-1, solve("10-3*4+1"));
        assertEquals(7, solve("4-(2-5)"));
        assertEquals(0, solve("2*(3-5)+4"));
        assertEquals(1, solve("4+(2-5)"));
        assertEquals(-4, solve("(3-5)*2"));
        assertEquals(2, solve("-3+5"));
        assertEquals(11, solve(" 5 - 2 * 3 + 12 "));
    }

    @Test
    public void generatesTheTermsAndOperatorsOfEachLevel() {
        for (int i = 0; i < 300; i++) {
            // Levels 0 and 7 both give three terms from 1 to 10 joined by + or -, while level 10
            // gives four terms and allows *.
            assertTrue(exercisor.generateExerciseOfDifficultyLevel(0).matches("(10|[1-9])([-+](10|[1-9])){2}"));
            assertTrue(exercisor.generateExerciseOfDifficultyLevel(7).matches("(10|[1-9])([-+](10|[1-9])){2}"));
            assertTrue(exercisor.generateExerciseOfDifficultyLevel(10).matches("(10|[1-9])([-+*](10|[1-9])){3}"));
            String hard = exercisor.generateExerciseOfDifficultyLevel(20);
            assertTrue(hard, hard.replaceAll("[()]", "").matches("(10|[1-9])([-+*](10|[1-9])){4}"));
            // At most one pair of brackets, and it wraps exactly two terms with one operator.
            assertTrue(hard, hard.matches("[^()]*(\\((10|[1-9])[-+*](10|[1-9])\\)[^()]*)?"));
            solve(hard);
        }
    }
}
