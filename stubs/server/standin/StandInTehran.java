// Stand-in server for the app's unreachable HTTP hosts, used by the tests and the start command.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Req;

import static standin.StandInCodec.obj;
import static standin.StandInData.s;

/**
 * The older traffic screens' car routing (routes.example controller.php, module Native, getCarRoute;
 * p1[lng], p1[lat], p2[lng], p2[lat]), in the shape CarRoutingResults reads: data[route][segment]
 * {instruction: rows [type, name, 0, 0, 0, length text, compass code, 0], path.list[0].path, point.list}.
 * The route is the line between the points along the shipped road both lie on (StandInRoutes.path);
 * its rows: set off along the first road, go on along the road at the end when it is another, arrive.
 * (Their bus routes are the gateway's getBusRoute answer, whose sections BusRoutingResults reads.)
 */
final class StandInTehran {
    private StandInTehran() {
    }

    static Object car(Req r) {
        double[][] e = StandInRoutes.ends(r);
        StandInData data = StandInData.get();
        Map<String, Object> roadA = data.roadAt(StandInData.pointWgs(e[0][0], e[0][1]));
        Map<String, Object> roadB = data.roadAt(StandInData.pointWgs(e[1][0], e[1][1]));
        List<double[]> path = StandInRoutes.path(e[0], e[1], roadA, roadB);
        String nameA = roadA == null ? "" : s(roadA.get("TITLE")), nameB = roadB == null ? "" : s(roadB.get("TITLE"));
        List<Object> rows = new ArrayList<>();
        rows.add(List.of(10, nameA, 0, 0, 0, StandInCodec.distanceText(StandInRoutes.length(path)),
                StandInCodec.compass(e[0][0], e[0][1], path.get(1)[0], path.get(1)[1]), 0));
        if (!nameB.isEmpty() && !nameB.equals(nameA))
            rows.add(List.of(1, nameB, 0, 0, 0, "", "", 0));
        rows.add(List.of(15, "", 0, 0, 0, "", "", 0));
        Map<String, Object> segment = obj("instruction", rows,
                "path", obj("list", List.of(obj("path", StandInRoutes.latLngs(path)))),
                "point", obj("list", StandInRoutes.latLngs(List.of(e[0], e[1]))));
        return List.of(List.of(segment));
    }
}
