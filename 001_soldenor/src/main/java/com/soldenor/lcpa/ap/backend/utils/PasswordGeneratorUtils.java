/*
 * Generates random passwords from SecureRandom. generateRandomPwd picks a character class for each
 * position, concatenates the one-character streams and shuffles the result.
 * generateSecureRandomPassword joins random-length runs of digits, uppercase and lowercase letters
 * and shuffles them. Each helper returns a stream of count characters drawn from one range of
 * character codes.
 */
package com.soldenor.lcpa.ap.backend.utils;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class PasswordGeneratorUtils {

    public static char[] generateRandomPwd(int pwdLen) {
        
        Random random = new SecureRandom();
        Stream<Character> pwdStream = null;
        Stream<Character> randomChars = null;
        for (int count = 0; count < pwdLen; count++) {
            // The four classes are equally likely at each position, so a password need not contain
            // every class.
            int type = random.nextInt(4);

            switch (type) {
            case 0:
                randomChars = getRandomAlphabets(1, true); // uppercase
                break;
            case 1:
                randomChars = getRandomAlphabets(1, false); // lowercase
                break;
            case 2:
                randomChars = getRandomNumbers(1);
                break;
            case 3:
                randomChars = getRandomSpecialChars(1);
                break;
            }

            // The first iteration starts the chain; later ones append with concat.
            if (pwdStream != null) {
                pwdStream = Stream.concat(pwdStream, randomChars);
            } else {
                pwdStream = randomChars;
            }

        }
        // Precondition: pwdLen of at least 1, so that the loop has set pwdStream.
        List<Character> charList = pwdStream.collect(Collectors.toList());
        Collections.shuffle(charList, random);
        String password = charList.stream()
                .collect(StringBuilder::new, StringBuilder::append,
                StringBuilder::append).toString();
        
        return password.toCharArray();
    }

    /**
     * Generate Alphabets of uppercase/lowercase
     */
    public static Stream<Character> getRandomAlphabets(int count,
            boolean upperCase) {
        Random random = new SecureRandom();
        IntStream characters = null;
        if (upperCase) {
            // Upper bounds are exclusive: 65 to 90 are 'A' to 'Z', and 97 to 122 are 'a' to 'z'.
            characters = random.ints(count, 65, 91);
        } else {
            characters = random.ints(count, 97, 123);
        }

        return characters.mapToObj(data -> (char) data);
    }

    /**
     * This generates {@code count} number of random numbers
     */
    public static Stream<Character> getRandomNumbers(int count) {

        Random random = new SecureRandom();
        // Codes 48 to 57, the digits '0' to '9'.
        IntStream numbers = random.ints(count, 48, 58);

        return numbers.mapToObj(data -> (char) data);
    }

    /**
     * This generates {@code count} number of special chars
     */
    public static Stream<Character> getRandomSpecialChars(int count) {
        Random random = new SecureRandom();
        // Six codes, 40 to 45, since the upper bound is exclusive.
        IntStream specialChars = random.ints(count, 40, 46);
        return specialChars.mapToObj(data -> (char) data);
    }
    
    public static String generateSecureRandomPassword() {
        Random random = new SecureRandom();
        int min = 2;
        int max = 30;
        // nextInt(29) + 2 gives each run a length of 2 to 30, so a password has 6 to 90
        // characters; for example, 5 digits, 10 uppercase and 3 lowercase give 18.
        Stream<Character> pwdStream = Stream.concat( getRandomNumbers( random.nextInt(max + 1 - min) + min), 
                Stream.concat(getRandomAlphabets(random.nextInt(max + 1 - min) + min, true), getRandomAlphabets(random.nextInt(max + 1 - min) + min, false)) );
        
        List<Character> charList = pwdStream.collect(Collectors.toList());
        // The runs arrive in the order digits, uppercase, lowercase; the shuffle mixes them.
        Collections.shuffle(charList, random);
        return charList.stream()
                .collect(StringBuilder::new, StringBuilder::append,
                StringBuilder::append).toString();
        
    }
}
