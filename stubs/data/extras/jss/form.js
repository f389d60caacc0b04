// Support script for the sample forms: fills a form from the report's saved data.
function loadSaved(form) {
  var saved = Android.getData();
  if (!saved) return;
  var data = JSON.parse(saved);
  for (var k in data) { if (form.elements[k]) form.elements[k].value = data[k]; }
}
function collect(form) {
  var data = {};
  for (var i = 0; i < form.elements.length; i++) { var e = form.elements[i]; if (e.name) data[e.name] = e.value; }
  return JSON.stringify(data);
}
