// Column viewer. MainActivity pastes this script inside the function that it injects, so it
// may return early: it runs once per page, until a forced injection clears the flag.
if (window.TellyBingoViewerLoaded) return;
window.TellyBingoViewerLoaded = true;

// A ball is an element with no child elements whose whole text is a number from 1 to 90. Balls
// that share a parent form one draw, named by the first heading in that parent's parent.
function readDraws() {
    var parents = [], draws = [], all = document.getElementsByTagName('*');
    for (var i = 0; i < all.length; i++) {
        var text = all[i].textContent.trim();
        var n = parseInt(text, 10);
        if (all[i].children.length || !/^\d+$/.test(text) || n < 1 || n > 90) continue;
        var k = parents.indexOf(all[i].parentNode);
        if (k < 0) {
            k = parents.push(all[i].parentNode) - 1;
            var heading = all[i].parentNode.parentNode.querySelector('h1, h2, h3, h4, h5, h6');
            draws.push({ name: heading ? heading.textContent.trim() : 'Draw ' + (k + 1), columns: [[], [], [], [], [], [], [], [], []] });
        }
        draws[k].columns[Math.min(Math.floor(n / 10), 8)].push(n);
    }
    return draws;
}

function addRow(table, tag, cells) {
    var row = document.createElement('tr');
    for (var i = 0; i < cells.length; i++) {
        var cell = document.createElement(tag);
        cell.textContent = cells[i];
        row.appendChild(cell);
    }
    table.appendChild(row);
}

function showViewer() {
    var host = document.createElement('div');
    host.id = 'tb-column-viewer-host';
    var viewer = document.createElement('div');
    viewer.id = 'tb-column-viewer';
    host.appendChild(viewer);
    // The draws are read before the host joins the page, so nothing inside it is read.
    var draws = readDraws();
    if (!draws.length) {
        viewer.textContent = 'No draws found on this page.';
    } else {
        var table = document.createElement('table');
        addRow(table, 'th', ['Draw', '1-9', '10-19', '20-29', '30-39', '40-49', '50-59', '60-69', '70-79', '80-90']);
        for (var d = 0; d < draws.length; d++) {
            var cells = [draws[d].name];
            for (var c = 0; c < 9; c++) {
                cells.push(draws[d].columns[c].sort(function (a, b) { return a - b; }).join(' '));
            }
            addRow(table, 'td', cells);
        }
        viewer.appendChild(table);
    }
    (document.body || document.documentElement).appendChild(host);
}

var fab = document.createElement('button');
fab.id = 'tb-column-viewer-fab';
fab.type = 'button';
fab.textContent = 'Columns';
fab.onclick = function () {
    var host = document.getElementById('tb-column-viewer-host');
    if (host) {
        host.remove();
    } else {
        showViewer();
    }
};
(document.body || document.documentElement).appendChild(fab);
