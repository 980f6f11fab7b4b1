// Stand-in for the app's server (backend replacement): the reference lists, read from one plain data file
// (system property "backend.data", default stubs/backend-data.txt; its format is described at its top).
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Data {

    static class Plan {
        int id, priceCents, days;
        String title, priceText, description;
    }

    static class City {
        int id;
        String name, country, state;
    }

    String minVersion = "0";
    String lastVersion = "0";
    final Map<Integer, Plan> plans = new LinkedHashMap<>();
    final Map<Integer, String> types = new LinkedHashMap<>();
    final Map<Integer, Integer> typePrices = new LinkedHashMap<>();
    final List<String> specialities = new ArrayList<>();
    final Map<String, String> languages = new LinkedHashMap<>();
    final Map<String, String> countries = new LinkedHashMap<>();
    final Map<String, String> states = new LinkedHashMap<>();
    final Map<Integer, City> cities = new LinkedHashMap<>();
    final Map<String, String> timezones = new LinkedHashMap<>();
    final List<String> affiliations = new ArrayList<>();

    static Data load() throws IOException {
        Data data = new Data();
        String file = System.getProperty("backend.data", "stubs/backend-data.txt");
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            switch (fields[0]) {
                case "version":
                    data.minVersion = fields[1];
                    data.lastVersion = fields[2];
                    break;
                case "plan":
                    Plan p = new Plan();
                    p.id = Integer.parseInt(fields[1]);
                    p.title = fields[2];
                    p.priceCents = Integer.parseInt(fields[3]);
                    p.priceText = fields[4];
                    p.days = Integer.parseInt(fields[5]);
                    p.description = fields[6];
                    data.plans.put(p.id, p);
                    break;
                case "type":
                    data.types.put(Integer.parseInt(fields[1]), fields[2]);
                    data.typePrices.put(Integer.parseInt(fields[1]), Integer.parseInt(fields[3]));
                    break;
                case "speciality":
                    data.specialities.add(fields[1]);
                    break;
                case "language":
                    data.languages.put(fields[1], fields[2]);
                    break;
                case "country":
                    data.countries.put(fields[1], fields[2]);
                    break;
                case "state":
                    data.states.put(fields[1], fields[2]);
                    break;
                case "city":
                    City c = new City();
                    c.id = Integer.parseInt(fields[1]);
                    c.name = fields[2];
                    c.country = fields[3];
                    c.state = fields[4];
                    data.cities.put(c.id, c);
                    break;
                case "timezone":
                    data.timezones.put(fields[1], fields[2]);
                    break;
                case "affiliation":
                    data.affiliations.add(fields[1]);
                    break;
                default:
                    throw new IOException("Unknown record in " + file + ": " + line);
            }
        }
        return data;
    }

    /** Country code for a code or a country name (the patient profile edit may send the name). */
    String countryCode(String codeOrName) {
        if (codeOrName == null || countries.containsKey(codeOrName)) {
            return codeOrName;
        }
        for (Map.Entry<String, String> e : countries.entrySet()) {
            if (e.getValue().equalsIgnoreCase(codeOrName)) {
                return e.getKey();
            }
        }
        return codeOrName;
    }
}
