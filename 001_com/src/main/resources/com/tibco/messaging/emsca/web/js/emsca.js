// EMSCA pages: the configurations, one configuration with its lock owner, and the deployments, read
// through the REST routes. Hash routes: #servers, #server/<name>, #deployments.
(function () {
  var content = document.getElementById('content');

  function esc(s) {
    return String(s === undefined || s === null ? '' : s).replace(/[&<>"']/g, function (c) {
      return '&#' + c.charCodeAt(0) + ';';
    });
  }

  function get(url, done) {
    var xhr = new XMLHttpRequest();
    xhr.open('GET', url);
    xhr.onload = function () { done(xhr.status, xhr.responseText); };
    xhr.send();
  }

  function json(url, done) {
    get(url, function (status, text) {
      if (status !== 200) {
        content.innerHTML = '<p class="error">' + esc(status + ' ' + text) + '</p>';
        return;
      }
      done(JSON.parse(text));
    });
  }

  function servers() {
    json('/servers/', function (data) {
      var rows = (data.servers || []).map(function (s) {
        return '<tr><td><a href="#server/' + encodeURIComponent(s.name) + '">' + esc(s.name) +
          '</a></td><td>' + (s.is_appliance ? 'appliance' : 'server') + '</td><td>' + esc(s.owner || '') + '</td></tr>';
      });
      content.innerHTML = '<h2>Servers</h2><table id="servers"><tr><th>Name</th><th>Type</th><th>Locked by</th></tr>' +
        rows.join('') + '</table>';
    });
  }

  function server(name) {
    json('/servers/' + encodeURIComponent(name) + '/', function (model) {
      get('/locks/' + encodeURIComponent(name) + '/', function (status, text) {
        var owner = status === 200 ? JSON.parse(text).lockowner : null;
        content.innerHTML = '<h2>' + esc(name) + '</h2><p id="lock">' +
          (owner ? 'Locked by ' + esc(owner) : 'Not locked') + '</p><pre id="model">' +
          esc(JSON.stringify(model, null, 2)) + '</pre>';
      });
    });
  }

  function deployments() {
    json('/deployments/', function (data) {
      var rows = (data.deployments || []).map(function (d) {
        return '<tr><td>' + esc(d.name) + '</td><td>' + esc(d.summary_status || d.deployment_state) + '</td><td>' +
          esc(d.created_by) + '</td><td>' + esc(d.created_on) + '</td></tr>';
      });
      content.innerHTML = '<h2>Deployments</h2><table id="deployments"><tr><th>Name</th><th>Status</th>' +
        '<th>By</th><th>On</th></tr>' + rows.join('') + '</table>';
    });
  }

  function route() {
    var hash = decodeURIComponent(location.hash.substring(1));
    if (hash.indexOf('server/') === 0) {
      server(hash.substring(7));
    } else if (hash === 'deployments') {
      deployments();
    } else {
      servers();
    }
  }

  var user = document.cookie.match(/(?:^|; )tibco_ca_user=([^;]*)/);
  document.getElementById('user').textContent = user ? decodeURIComponent(user[1]) : '';
  // with logins off the server names every user 'anyone', and there is no session to log out of
  document.getElementById('logout').hidden = !user || decodeURIComponent(user[1]) === 'anyone';
  window.addEventListener('hashchange', route);
  route();
})();
