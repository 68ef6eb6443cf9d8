function request(method, url, body, done) {
  var xhr = new XMLHttpRequest();
  xhr.open(method, url);
  if (body) xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
  xhr.onload = function () { done(xhr.status == 200 ? JSON.parse(xhr.responseText) : null); };
  xhr.onerror = function () { done(null); };
  xhr.send(body);
}

function poll() {
  var b = document.body;
  var url = b.getAttribute('data-poll') + '?collectionId=' + b.getAttribute('data-collection') +
      '&lastId=' + b.getAttribute('data-last-id');
  request('GET', url, null, function (r) {
    if (r) {
      b.setAttribute('data-last-id', r.lastId);
      var items = document.getElementById('items');
      for (var i = 0; i < r.newMedia.length; i++) items.insertAdjacentHTML('beforeend', r.newMedia[i]);
    }
    setTimeout(poll, 3000);
  });
}

function downloadSelected() {
  var boxes = document.querySelectorAll('input[name=media]:checked');
  var ids = [];
  for (var i = 0; i < boxes.length; i++) ids.push(boxes[i].value);
  if (!ids.length) return;
  function add(n) {
    if (n == ids.length) { window.location = '/closeZipFile'; return; }
    request('GET', '/addMediaToZip?mediaId=' + ids[n], null, function () { add(n + 1); });
  }
  request('POST', '/checkSpace', 'media=' + ids.join(','), function (r) {
    if (!r || !r.OK) { alert('Not enough free space on the device.'); return; }
    request('GET', '/initZipFile', null, function () { add(0); });
  });
}

window.onload = function () { setTimeout(poll, 3000); };
