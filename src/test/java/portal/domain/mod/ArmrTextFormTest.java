package portal.domain.mod;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import armrlang.java.ArmrParser;
import armrlang.java.ArmrPrinter;
import armrlang.java.InvalidArmrAppException;
import armrlang.java.InvalidArmrSyntaxError;

import java.util.Map;

import org.junit.jupiter.api.Test;

import portal.core.config.Constants;

/**
 * The text form of the armrlang stand-in, as mods are read, checked and printed into rules files.
 */
class ArmrTextFormTest {

    @Test
    void printsBackWhatItReads() {
        String text = "# comment\nmod Shop\nversion 2.5\nmeta owner = web team\nmeta empty =\n"
                + "rule marshal M\n  uri /a\n  action block\n  uri /b\n  reference-expansion-limit 0\n"
                + "rule header H\n  remove Server\n  flag\n";
        String printed = ArmrPrinter.print(ArmrParser.parse(text));
        assertThat(printed).isEqualTo("mod Shop\nversion 2.5\nmeta owner = web team\nmeta empty =\n"
                + "rule marshal M\n    action block\n    uri /a\n    uri /b\n    reference-expansion-limit 0\n"
                + "rule header H\n    remove Server\n    flag\n");
        assertThat(ArmrPrinter.print(ArmrParser.parse(printed))).isEqualTo(printed);
    }

    @Test
    void namesTheLineAtFault() {
        Map<String, Integer> texts = Map.of(
                "", 1,
                "version 2.5", 1,
                "mod A\nrule marshal M", 2,
                "mod A\nversion 2.x", 2,
                "mod A\nversion 2.5\nmeta k = 1\nmeta k = 2", 4,
                "mod A\nversion 2.5\nrule marshal M\n  action log\n  reference-limit -1", 5,
                "mod A\nversion 2.5\nrule marshal M\n  action log\n  colour red", 5,
                "mod A\nversion 2.5\nmod B", 3,
                "mod A", 1);
        texts.forEach((text, line) -> assertThatThrownBy(() -> ArmrParser.parse(text))
                .isInstanceOfSatisfying(InvalidArmrSyntaxError.class, e -> assertThat(e.getLine()).as(text).isEqualTo(line)));
    }

    @Test
    void checksVersionBoundsAndRuleNames() {
        ArmrParser.parse("mod A\nversion 2.12").check(Constants.Armr.MIN_ARMR_VERSION, Constants.Armr.MAX_ARMR_VERSION);
        for (String text : new String[] {"mod A\nversion 2.1", "mod A\nversion 3.0",
                "mod A\nversion 2.5\nrule x R\nrule y R"}) {
            assertThatThrownBy(() -> ArmrParser.parse(text).check(Constants.Armr.MIN_ARMR_VERSION, Constants.Armr.MAX_ARMR_VERSION))
                    .isInstanceOf(InvalidArmrAppException.class);
        }
    }
}
