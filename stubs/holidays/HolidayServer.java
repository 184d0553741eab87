// Stand-in for the public holiday-cn files (cdn.jsdelivr.net / raw.githubusercontent.com, which
// can't be reached here): serves GET /<year>.json in their format, {"year", "papers", "days":
// [{"name", "date", "isOffDay"}]}, built from the schedules in holidays.txt beside this file (or
// the file given as second argument). A year the file does not hold gets the statutory days fixed
// by the calendar date alone (元旦 1/1, 劳动节 5/1-5/2, 国庆节 10/1-10/3), computed.
//
// Run: java stubs/holidays/HolidayServer.java <port> [holidays file]   (JDK 17; port 0 = any free one)
// It prints "listening on http://127.0.0.1:<port>". Point the app at it by writing that address
// into <filesDir>/holiday-server.txt.
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HolidayServer {
    public static void main(String[] args) throws Exception {
        Path data = args.length > 1 ? Path.of(args[1])
            : Path.of(HolidayServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("holidays.txt");
        if (!Files.exists(data)) data = Path.of("stubs/holidays/holidays.txt");
        List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        Path source = data;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        Pattern path = Pattern.compile("/(\\d{4})\\.json");
        server.createContext("/", exchange -> {
            Matcher match = path.matcher(exchange.getRequestURI().getPath());
            String body = match.matches() ? year(lines, Integer.parseInt(match.group(1)), source) : null;
            byte[] bytes = (body == null ? "{\"error\":\"not_found\"}" : body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** The year's file: every day of the ranges listed under [year], or null without that section. */
    static String year(List<String> lines, int year, Path source) {
        List<String> days = new ArrayList<>();
        boolean inYear = false;
        boolean found = false;
        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                inYear = line.equals("[" + year + "]");
                found |= inYear;
                continue;
            }
            if (!inYear) continue;
            String[] parts = line.split("\\s+");
            String[] range = parts[0].split("\\.\\.");
            LocalDate last = LocalDate.parse(range[range.length - 1]);
            for (LocalDate day = LocalDate.parse(range[0]); !day.isAfter(last); day = day.plusDays(1)) {
                days.add(day(day, parts[1], parts[2].equals("off")));
            }
        }
        if (!found) {
            add(days, LocalDate.of(year, 1, 1), 1, "元旦");
            add(days, LocalDate.of(year, 5, 1), 2, "劳动节");
            add(days, LocalDate.of(year, 10, 1), 3, "国庆节");
        }
        return "{\"year\":" + year + ",\"papers\":[\"" + source.getFileName() + "\"],\"days\":[" + String.join(",", days) + "]}";
    }

    static void add(List<String> days, LocalDate first, int count, String name) {
        for (int i = 0; i < count; i++) days.add(day(first.plusDays(i), name, true));
    }

    static String day(LocalDate date, String name, boolean off) {
        return "{\"name\":\"" + name + "\",\"date\":\"" + date + "\",\"isOffDay\":" + off + "}";
    }
}
